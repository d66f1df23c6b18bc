// Stand-in for RxPermissions (no registry serves rxpermissions): a small working replacement. It asks Android
// for the permissions through the activity (its ActivityResultRegistry, which calls
// ActivityCompat.requestPermissions and receives the activity's onRequestPermissionsResult) and emits each answer;
// permissions already granted are emitted at once.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class RxPermissions {

    private static final AtomicInteger requestCount = new AtomicInteger();

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits true once when every permission is granted, else false. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted).toObservable();
    }

    /** Emits one Permission per name: granted ones at once, the others after the user answers. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.create(emitter -> {
            List<String> toAsk = new ArrayList<>();
            for (String name : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                    emitter.onNext(new Permission(name, true, false));
                } else {
                    toAsk.add(name);
                }
            }
            if (toAsk.isEmpty()) {
                emitter.onComplete();
                return;
            }
            @SuppressWarnings("unchecked")
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = activity.getActivityResultRegistry().register("rxpermissions#" + requestCount.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                        launcher[0].unregister();
                        for (String name : toAsk) {
                            boolean granted = Boolean.TRUE.equals(results.get(name));
                            emitter.onNext(new Permission(name, granted,
                                    !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name)));
                        }
                        emitter.onComplete();
                    });
            launcher[0].launch(toAsk.toArray(new String[0]));
        });
    }
}
