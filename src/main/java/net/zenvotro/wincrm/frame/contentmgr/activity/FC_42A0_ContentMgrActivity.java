/*
 * Adds per-item stats fetched from the server to the content list. After the parent's
 * notifyDataChanged, the record ids of all listed items go out in one record-list request. The
 * reply's groups are matched to items by id and their fields copied onto them, then loadTags is
 * posted to the main thread. An error reply shows a toast instead.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.JobsGroup;
import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.component.protocol.datamodle.M339Recordids;
import net.zenvotro.component.protocol.p3xx.RecordListRequest;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;

public class FC_42A0_ContentMgrActivity extends FC_4240_ContentMgrActivity {

    @Override
    protected void notifyDataChanged() {
        super.notifyDataChanged();
        
        RecordListRequest request = new RecordListRequest();
        List<String> itmes = new ArrayList<String>();
        // Ids are gathered in item order, and the request is sent even when the list is empty.
        for(int i = 0; i < items.size(); i++){
            itmes.add(items.get(i).getTask().getRecord().id);
        }
        M339Recordids m339Recordids = new M339Recordids();
        m339Recordids.recordids = itmes;
        m339Recordids.type = "1";
        request.setRecordIds(m339Recordids);
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int status, ResponseParser data, String orig) {
                // Error 0 is success; any other code goes to the toast branch.
                if(data.error == 0){
                    
                    ArrayList<JobsGroup> groups = request.getRecords().groups;
                    if(groups!=null && groups.size()>0){
                        // Each returned group updates at most one item, the first whose record id
                        // equals the group id, and groups with no match are skipped. The group's
                        // name, title, remark and icon become the item's read count, read status,
                        // category and source; its layers are set as well.
                        for (JobsGroup jobsLevel1 : groups) {
                            String groupId = jobsLevel1.id;
                            String name = jobsLevel1.name;
                            String title = jobsLevel1.title;
                            String remark = jobsLevel1.remark;
                            String iconUrl = jobsLevel1.icon;
                            List<JobsLayer> layers = jobsLevel1.layers;
                            for(ContentItem item:items){
                                if(groupId.equals(item.getTask().getRecord().id)){
                                    item.setReadCount(name);
                                    item.setReadStatus(title);
                                    item.setLayers(layers);
                                    item.setCategory(remark);
                                    item.setSource(iconUrl);
                                    break;
                                }
                            }
                        }
                    }
                    // loadTags runs on the main handler, and only while the adapter and tags
                    // exist.
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter!=null && tags!=null){
                                loadTags();
                            }
                        }
                    });
                }else{
                    // The error text comes from ErrorCodes for the code, with the string resource
                    // as fallback when it is empty; the toast is shown only if the resulting text
                    // is not empty.
                    String strError = ErrorCodes.getErrorMessage(activity, data.error);
                    if(TextUtils.isEmpty(strError)){
                        strError = getString(R.string.active_get_smscode_failed);
                    }
                    if(!TextUtils.isEmpty(strError)){
                        ToastHelper.showMessage(activity, strError);
                    }
                }
            }
        });
        request.send(true);
    }
}
