// Stand-in for Play Services Wallet's AutoResolveHelper (no registry serves play-services-wallet): when the task
// completes, hands its outcome to the activity's onActivityResult under the given request code: RESULT_OK with
// the PaymentData in the Intent, or result code 1 (error) when the task failed.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutoResolveHelper {

    private static final int RESULT_ERROR = 1;

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, completed -> {
            if (completed.isSuccessful()) {
                Intent data = new Intent().putExtra(PaymentData.EXTRA_JSON, completed.getResult().toJson());
                deliverResult(activity, requestCode, Activity.RESULT_OK, data);
            } else {
                deliverResult(activity, requestCode, RESULT_ERROR, null);
            }
        });
    }

    // onActivityResult is protected; no system activity runs here to deliver the result, so call it directly.
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
