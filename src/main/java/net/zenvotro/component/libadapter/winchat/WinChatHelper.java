/*
 * Forwards chat operations to an optional chat module through reflection on the class WinChatIF,
 * which is loaded once when this class is initialised. Every method first checks that class
 * reference and returns at once if it is null, with null, 0, false or nothing. Callers therefore
 * cannot tell an absent module from an empty answer. Otherwise each call looks up the static
 * method by name and parameter types, invokes it with a null receiver, and casts the result;
 * reflection failures are logged and the same default is returned. startChatActivity hands its
 * Serializable payload over through TempData instead of as an argument.
 */
package net.zenvotro.component.libadapter.winchat;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

/**
 * 微信项目helper类
 */
public class WinChatHelper extends BaseHelper {

    private static final String TAG = WinChatHelper.class.getSimpleName();

    /**
     * Set once by the static block below and never changed afterwards. Null means the chat module
     * is not on the classpath, which every method treats as a no-op.
     */
    private static Class<?> winChatIF = null;

    static {
        // The lookup runs once, when WinChatHelper is first initialised. A missing class is logged
        // and leaves winChatIF null for as long as this class stays loaded.
        try {
            winChatIF = Class.forName("net.zenvotro.wincrm.chat.WinChatIF");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 删除消息
     */
    public static void deleteMessages(Context ctx, String requester) {
        // Exceptions thrown inside the invoked method arrive wrapped in InvocationTargetException
        // and are only logged, so the caller gets no signal that the deletion failed.
        if (winChatIF == null) {
            return;
        }
        try {
            Method deleteMessagesMethod = winChatIF.getMethod("deleteMessages",
                    Context.class, String.class);
            deleteMessagesMethod.invoke(null, ctx, requester);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 根据手机号和requester 获取联系人对象
     */
    public static ContactItem getContactItem(Activity ctx,  String phoneNum, String requester) {
        if (winChatIF == null) {
            return null;
        }

        ContactItem contactItem = null;
        try {
            // The lookup matches the name and the exact parameter types, here (String, String). A
            // changed signature in the chat module surfaces as NoSuchMethodException, which is
            // logged, and null is returned.
            Method getContactItemMethod = winChatIF.getMethod("getContactItem", String.class, String.class);
            // The result is cast directly to this module's ContactItem, so the chat module must
            // return that class or a subclass. A ClassCastException is outside the caught types
            // and would reach the caller.
            contactItem = (ContactItem)getContactItemMethod.invoke(null, phoneNum, requester);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return contactItem;
    }

    /**
     * 获取联系人最后一条聊天信息
     */
    public static LastContactInfo getLastContactInfo(Context ctx, String requester) {
        if (winChatIF == null) {
            return null;
        }
        LastContactInfo lastContactInfo = null;
        try {
            Method getLastContactInfoMethod = winChatIF.getMethod("getLastContactInfo",
                    Context.class, String.class);
            // A null return from the chat module passes through unchanged, so null can mean either
            // no data or any caught failure.
            lastContactInfo = (LastContactInfo)getLastContactInfoMethod.invoke(null, ctx, requester);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return lastContactInfo;
    }

    /**
     * 获取未读消息数量
     */
    public static int getUnreadNums(Context ctx, String requester) {
        if (winChatIF == null) {
            return 0;
        }
        // Starts at 0 so that any caught failure returns zero unread messages.
        Integer nums = 0;
        try {
            Method getLastContactInfoMethod = winChatIF.getMethod("getUnreadNums",
                    Context.class, String.class);
            nums = (Integer)getLastContactInfoMethod.invoke(null, ctx, requester);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return nums;
    }

    /**
     * 是否有未读消息
     */
    public static boolean hasUnreadMsg(Context ctx, String requester) {
        if (winChatIF == null) {
            return false;
        }
        // Defaults to false, which is also what any caught reflection failure returns.
        Boolean result = false;
        try {
            Method hasUnreadMsgMethod = winChatIF.getMethod("hasUnreadMsg",
                    Context.class, String.class);
            result = (Boolean)hasUnreadMsgMethod.invoke(null, ctx, requester);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * 初始化
     */
    public static void init(Context ctx) {
        if (winChatIF == null) {
            return;
        }
        try {
            // The method is looked up and invoked on every call, so calling init repeatedly
            // reaches the chat module's init each time.
            Method initMethod = winChatIF.getMethod("init", Context.class);
            initMethod.invoke(null, ctx);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 查询所有有消息的联系人
     */
    public static List<String> queryAllMessageContactor(Context ctx, String codeName) {
        if (winChatIF == null) {
            return null;
        }
        // Stays null on every failure path, so callers must handle null as well as an empty list.
        List<String> lst = null;
        try {
            Method queryAllMessageContactor = winChatIF.getMethod("queryAllMessageContactor",
                    Context.class,String.class);
            // The cast to List<String> is unchecked. Element types are not verified here and only
            // fail where an element is later used as a String.
            lst = (List<String>)queryAllMessageContactor.invoke(null, ctx, codeName);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return lst;
    }

    /**
     * 保存联系人信息
     */
    public static void saveContact(Activity ctx, String phoneNum, String name, String requester, String extData) {
        if (winChatIF == null) {
            return;
        }
        try {
            // The first parameter type is Activity.class, so the chat module's saveContact must
            // declare an Activity there, not a Context, or the lookup fails.
            Method getLastContactInfoMethod = winChatIF.getMethod("saveContact",
                    Activity.class, String.class, String.class, String.class, String.class);
            getLastContactInfoMethod.invoke(null, ctx, phoneNum, name, requester, extData);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 消息已读
     */
    public static void setMsgReadById(Context ctx, String waterMark) {
        if (winChatIF == null) {
            return;
        }
        try {
            Method setMsgReadByIdMethod = winChatIF.getMethod("setMsgReadById", Context.class, String.class);
            setMsgReadByIdMethod.invoke(null, ctx, waterMark);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 启动会话窗口
     */
    public static void startChatActivity(Activity ctx, String phoneNum, String showName,
                          int requester, boolean isForResult,
                          boolean ishasBackBtn, Serializable sourceData) {
        if (winChatIF == null) {
            return;
        }
        try{
            // The lookup expects String as the last parameter. The int and boolean arguments are
            // boxed by invoke and unboxed again to the primitive parameter types.
            Method startChatActivityMethod = winChatIF.getMethod("startChatActivity",
                    Activity.class, String.class, String.class, int.class, boolean.class, boolean.class, String.class);

            // The Serializable does not go through reflection. It is put in TempData under the
            // fixed key "startChatActivity", and that key is passed as the final argument. With no
            // data, null goes in that slot and the cache is left untouched.
            if(sourceData != null){
                TempData.put("startChatActivity", sourceData);
                startChatActivityMethod.invoke(null, ctx, phoneNum, showName, requester, isForResult, ishasBackBtn, "startChatActivity");
            }else{
                startChatActivityMethod.invoke(null, ctx, phoneNum, showName, requester, isForResult, ishasBackBtn, null);
            }
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
