/*
 * Reaches classes in another module by fully qualified name through reflection, so this package
 * compiles without them, and hands them back typed as the interfaces declared here. Each static
 * helper loads a class, looks up a constructor or a static getInstance, and invokes it. On a
 * reflective failure it logs or prints the exception and either does nothing or returns null.
 * Callers must check returned objects for null. The final cast works only if the loaded class
 * implements the matching interface; otherwise the ClassCastException is not caught here.
 */
package net.zenvotro.component.libadapter.winretail;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;

public class WinRetailHelper extends Placeholder
{
    private static final String TAG = WinRetailHelper.class.getSimpleName();

    /**
     * Type that brandGetInstance casts its result to: a receiver for a result string paired with a
     * callback that takes a ResponseParser.
     */
    public interface BrandDealerHandler
    {
        void onResult(String result, net.zenvotro.winbase.callback2.ResultCallback<ResponseParser> callback);
    }

    /**
     * Type that barcodeCenterInstance casts its result to. It declares one product download call
     * with its handlers and lists, and two dialog-style calls that each take an Activity and a
     * Runnable.
     */
    public interface ProductActions
    {
        void downloadProduct(Product product, boolean thumbnail, BrandDealerHandler callback, ItemCallback itemCallback, ResourceDownloaderBaseActivity activity,
                             boolean p, List<Product> lp, Map<String, Product> prodProtMap);

        void confirm(String string, Activity activity, Runnable runnable);

        void showMessage(int milis, String string1, String string2, Activity activity, Runnable runnable);
    }

    /**
     * Type that productAdapter casts its newly built adapter object to.
     */
    public interface ItemCallback
    {
        void onComplete(net.zenvotro.winbase.callback2.ResultCallback callback);
    }

    /**
     * Gets the singleton through the static getInstance (a null receiver is passed because the
     * method is static), then calls clear on it. getDeclaredMethod searches only methods declared
     * on that class itself, not inherited ones. The four checked reflective failures are logged
     * with TAG; other runtime exceptions propagate.
     */
    public static void BrandDealerManager_clear()
    {
        try
        {
            Class<?> cls = Class.forName("fenvitra.net.zenvotro.wincrm.frame.winretail.BrandDealerManager");
            Method method = cls.getMethod("getInstance");
            Object object = method.invoke(null);
            Method clearMethod = cls.getDeclaredMethod("clear");
            clearMethod.invoke(object);
        }
        catch (ClassNotFoundException e)
        {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        }
        catch (NoSuchMethodException e)
        {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        }
        catch (IllegalAccessException e)
        {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        }
        catch (InvocationTargetException e)
        {
            Logger.timeTraceArgs(new String[] { TAG,  e.getMessage() });
        }
    }

    /**
     * Calls the static getInstance only for its effect and discards the returned object; failures
     * are logged like in BrandDealerManager_clear.
     */
    public static void BrandDealerManager_getInstance()
    {
        try
        {
            Class<?> cls = Class.forName("fenvitra.net.zenvotro.wincrm.frame.winretail.BrandDealerManager");
            Method method = cls.getMethod("getInstance");
            method.invoke(null);
        }
        catch (ClassNotFoundException e)
        {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
        catch (NoSuchMethodException e)
        {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
        catch (IllegalAccessException e)
        {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
        catch (InvocationTargetException e)
        {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
    }

    /**
     * Calls the static getInstance first and ignores its result. It then builds a separate object
     * through the no-argument constructor, so the returned value is a fresh instance, not the one
     * getInstance hands out.
     */
    public static ProductActions barcodeCenterInstance()
    {
        Object prodActions = null;
        try
        {
            Class<?> barcodeCenterClass = Class.forName("fenvitra.net.zenvotro.wincrm.frame.fenvitra.utils.BarcodeCenter");
            Constructor<?> barcodeCenterConstructor =  barcodeCenterClass.getDeclaredConstructor();
            // Needed when the declared constructor is not public; getDeclaredConstructor finds it
            // but newInstance would otherwise fail with IllegalAccessException.
            barcodeCenterConstructor.setAccessible(true);
            Method method = barcodeCenterClass.getMethod("getInstance");
            method.invoke(null);
            prodActions = barcodeCenterConstructor.newInstance();
        }
        catch (NoSuchMethodException error)
        {
            error.printStackTrace();
        }
        catch (InvocationTargetException error)
        {
            error.printStackTrace();
        }
        catch (ClassNotFoundException error)
        {
            error.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        // Stays null if any step above threw, because prodActions is only assigned after every
        // lookup and call succeeded.
        return (ProductActions)prodActions;
    }

    /**
     * Builds a new BrandDealerManager through its constructor taking a Context, not through
     * getInstance. Any reflective failure is printed and yields null.
     */
    public static WinRetailHelper.BrandDealerHandler brandGetInstance(Context context)
    {
        Object resultCallBack = null;
        try
        {
            Class<?> barcodeCenterClass = Class.forName("fenvitra.net.zenvotro.wincrm.frame.winretail.BrandDealerManager");
            Object[] args = { context };
            // The lookup matches the parameter types exactly, so the constructor must be declared
            // with Context itself, not a subclass such as Activity.
            Constructor<?> barcodeCenterConstructor =  barcodeCenterClass.getDeclaredConstructor(new Class[] { Context.class });
            barcodeCenterConstructor.setAccessible(true);
            resultCallBack = barcodeCenterConstructor.newInstance(args);
        }
        catch (NoSuchMethodException error)
        {
            error.printStackTrace();
        }
        catch (InvocationTargetException error)
        {
            error.printStackTrace();
        }
        catch (ClassNotFoundException error)
        {
            error.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return (WinRetailHelper.BrandDealerHandler)resultCallBack;
    }

    /**
     * getConstructor finds only a public constructor whose parameters are exactly (Activity,
     * List). The activity and list are passed straight through, and null is returned if loading or
     * construction fails.
     */
    public static ItemCallback productAdapter(Activity activity, List<Product> products)
    {
        Object itemCallback = null;
        try
        {
            Class<?> prodAdapterClass = Class.forName("fenvitra.net.zenvotro.wincrm.frame.fenvitra.adapter.ProdAdapter");
            Constructor<?> prodAdapterContructor = prodAdapterClass.getConstructor(new Class[] { Activity.class, List.class });
            itemCallback = prodAdapterContructor.newInstance(activity, products);
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }

        return (WinRetailHelper.ItemCallback)itemCallback;
    }
}
