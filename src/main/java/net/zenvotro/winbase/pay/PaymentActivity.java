/*
 * Abstract base for payment screens that makes each subclass supply its own activity-result
 * handling.
 */
package net.zenvotro.winbase.pay;

import android.content.Intent;

import net.zenvotro.winbase.stat.WinStatBaseActivity;

public abstract class PaymentActivity extends WinStatBaseActivity {

    @Override
    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
