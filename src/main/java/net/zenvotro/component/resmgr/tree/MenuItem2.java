/*
 * Builds a menu item from one JSON node. The constructor copies the optional string fields and
 * turns the "type" and "exetype" strings into enum constants, logging and keeping a default when a
 * string matches no constant. Getters expose the parsed values, and equals and hashCode compare
 * the same set of parsed strings and enums.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
 * 菜单项
 * 
 */

public class MenuItem2 extends ResourceBase {

    // 节点名称
    private String name;

    private String normalIcon;
    private String pressIcon;
    private String packageName;
    private String url;

    /**
     * Raw "exetype" string, kept even when it matches no ExecType constant, so equals can still
     * tell such items apart.
     */
    private String execTypeName;    // 操作命令类型名称

    private String eventParam;      // 统计事件参数

    private boolean pending = false;

    // 节点类型
    private ItemType type;

    /**
     * Raw "type" string as read from JSON, whether or not it named an ItemType constant.
     */
    private String typeName;

    
    // 操作命令类型
    private ExecType execType;

    /**
     * Replaces the type parsed in the constructor.
     */
    public void setType(ItemType type) {

        this.type = type;
    }

    public ItemType getType() {

        return type;
    }

    /**
     * Constant names must equal the JSON "type" strings exactly, because valueOf is
     * case-sensitive.
     */
    public enum ItemType {

        // 一般操作
        normal,
        // 扩展操作
        addon,
        // 网页操作
        web,
        // 执行操作
        execute,
        // 不定操作
        notype
    }

    /**
     * construction
     */
    public MenuItem2(JSONObject node, Context context) throws JSONException {

        super(context);

        // 拆解节点命令
        if (node.has("type")) {

            // 获取对应节点的类型名称
            typeName = node.getString("type");

            // An empty string or a single space gives notype. If the "type" key is absent, type
            // stays null.
            if (!TextUtils.isEmpty(typeName) && !TextUtils.equals(typeName, " ")) {

                // Preset so that a name with no matching constant falls back to normal: "Web"
                // throws in valueOf and leaves normal.
                type = ItemType.normal;

                try {
                    type = ItemType.valueOf(typeName);
                } catch (IllegalArgumentException e) {
                    Logger.timeTraceError(e);
                } catch (NullPointerException e) {
                    Logger.timeTraceError(e);
                }
            } else {
                type = ItemType.notype;
            }        	
        }

        // 节点名称
        if (node.has("name")) {
            name = node.getString("name");
        }

        // 普通图标
        if (node.has("normal")) {
            normalIcon = node.getString("normal");
        }

        // 点击图标
        if (node.has("press")) {
            pressIcon = node.getString("press");
        }

        // 网页链接
        if (node.has("url")) {
            url = node.getString("url");
        }

        // 包名
        if (node.has("package")) {
            packageName = node.getString("package");
        }

        // 统计事件参数
        if (node.has("eventparam")) {
            eventParam = node.getString("eventparam");
        }

        // 执行操作命令类型
        if (node.has("exetype")) {

            execTypeName = node.getString("exetype");

            // Preset so that a failed lookup below leaves notype rather than null. Without an
            // "exetype" key, execType stays null.
            execType = ExecType.notype;

            try {

                // "new" is a Java keyword and cannot be a constant name, so it maps to the
                // constant New.
                if ("new".equals(execTypeName)) {

                    execType = ExecType.New;

                } else {

                    // "open" gives open, but "Open" throws and keeps notype.
                    execType = ExecType.valueOf(execTypeName);
                }

            } catch (IllegalArgumentException e) {
                // Logs the unmatched name itself before the exception message.
                Logger.timeTraceInMain(execTypeName);
                Logger.timeTraceArgs(e.getMessage());
            } catch (NullPointerException e) {
                Logger.timeTraceArgs(e.getMessage());
            }
        }
    }


    /**
     * Two items are equal only if all nine parsed fields match, with null equal only to null.
     * eventParam and pending are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem2 menuItem = (MenuItem2) o;

        if (name != null ? !name.equals(menuItem.name) : menuItem.name != null) return false;
        if (normalIcon != null ? !normalIcon.equals(menuItem.normalIcon) : menuItem.normalIcon != null) return false;
        if (pressIcon != null ? !pressIcon.equals(menuItem.pressIcon) : menuItem.pressIcon != null) return false;
        if (packageName != null ? !packageName.equals(menuItem.packageName) : menuItem.packageName != null)
            return false;
        if (url != null ? !url.equals(menuItem.url) : menuItem.url != null) return false;
        if (execTypeName != null ? !execTypeName.equals(menuItem.execTypeName) : menuItem.execTypeName != null)
            return false;
        if (execType != menuItem.execType) return false;
        if (type != menuItem.type) return false;
        // The double negation returns true only when both typeName values are null or both are
        // equal.
        return !(typeName != null ? !typeName.equals(menuItem.typeName) : menuItem.typeName != null);
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields, in the same order, with multiplier 31, and a null field adds
        // 0. This keeps equal items at equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (normalIcon != null ? normalIcon.hashCode() : 0);
        result = 31 * result + (pressIcon != null ? pressIcon.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (execTypeName != null ? execTypeName.hashCode() : 0);
        result = 31 * result + (execType != null ? execType.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (typeName != null ? typeName.hashCode() : 0);
        return result;
    }

    /**
     * Returns the same value as getType.
     */
    public ItemType getActionType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public String getNormalIcon() {
        return normalIcon;
    }

    public String getPressedIcon() {
        return pressIcon;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null when the node had no "exetype" key, and notype when its value matched no constant.
     */
    public ExecType getExecType() {
        return execType;
    }

    public String getEventParam() {
        return eventParam;
    }

    /**
     * 操作命令类型
     * 
     */
    public enum ExecType {

        // 默认
        notype,
        // 打开菜单页面
        open,
        // 删除对应的文件
        delete,
        // 保存文件
        save,
        // 拨打电话
        dial,
        // 发送消息
        sendMessage,
        // 保存通讯录
        saveContact,
        // 保存日历
        saveCalendar,
        // 删除文件
        deleteFile,
        // 收藏
        collect,
        // 新建
        New,
        // 过滤
        filter,
        
    }

}
