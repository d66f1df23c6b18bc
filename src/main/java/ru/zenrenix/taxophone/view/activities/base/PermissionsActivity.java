package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Maybe;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.logging.Logger;

public class PermissionsActivity extends MenuActivity {

	// Экземпляр RxPermissions для запросов разрешений
	private RxPermissions rxPermissions;

	/**
	 * Only location results show a toast; any other permission name is ignored.
	 */
	private void handleLocationPermission(Permission permission) throws Exception {
		if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
				permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showLocationDeniedToast(permission);
		}
	}

	/**
	 * Location and storage results each get their own toast; any other permission is ignored.
	 */
	private void handleLocationAndStoragePermission(Permission permission) throws Exception {
		if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
				permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showLocationDeniedToast(permission);
		}
		else if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
				permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showStorageDeniedToast(permission);
		}
	}

	//** Обработчик запроса разрешения на получение телефонных номеров из Контактов */
	private void showContactsDeniedToast(boolean permitted) {
		// A granted permission shows nothing.
		if (permitted) {
			return;
		}
		String mesText;
		// True means the user denied but can be asked again. False selects the never-ask-again
		// text.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
			mesText = getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name));
		}
		else {
			mesText = getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name));
		}
		Toast.makeText(this, mesText, Toast.LENGTH_LONG).show();
	}

	//** Запускает запрос разрешение на получение геолокации, возвращает результат запроса как Observable */
	protected Maybe<Permission> requestLocationPermissions() {
		return rxPermissions
				.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
				.doOnNext(this::handleLocationPermission)
				.lastElement();
	}

	//** Запускает запрос разрешений на получение геолокации и доступа к файлам */
	protected Maybe<Permission> requestLocationAndStoragePermissions() {
		return rxPermissions
				.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
				.doOnNext(this::handleLocationAndStoragePermission)
				.lastElement();
	}

	//** Выводит Toast-сообщение в случае отклонения разрешения на геолокацию */
	protected void showLocationDeniedToast(Permission permission) {
		if (permission.granted) {
			return;
		}

		// A rationale flag of false means no further prompt will appear, so the never-ask-again
		// text is shown.
		String mesText = permission.shouldShowRequestPermissionRationale ?
				getString(R.string.activity_permissions_location_denied, getString(R.string.app_name)) :
				getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name));
		Toast.makeText(this, mesText, Toast.LENGTH_SHORT).show();
	}

	//** Выводит Toast-сообщение в случае отклонения разрешения на доступ к файлам */
	protected void showStorageDeniedToast(Permission permission) {
		if (permission.granted) {
			return;
		}

		String mesText = permission.shouldShowRequestPermissionRationale ?
				getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name)) :
				getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name));
		Toast.makeText(this, mesText, Toast.LENGTH_SHORT).show();
	}

	/** Запускает запрос разрешение на получение номера телефона из Контактов, возвращает результат запроса как Observable */
	public Maybe<Boolean> requestContactsPermission() {
		return rxPermissions.request(Manifest.permission.READ_CONTACTS)
				.doOnNext(this::showContactsDeniedToast)
				.lastElement();
	}

	/** Истина, если выдано разрешение на точную или приблизительную геолокацию */
	protected boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Истина, если на устройстве включено определение местоположения */
	protected boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager != null && LocationManagerCompat.isLocationEnabled(manager);
	}

	/**
	 * Gets the current location once the permission is there. Without it, the permission is asked
	 * only when askPermission is true; otherwise nothing happens and the callback is not called.
	 */
	protected void requestLocation(Consumer<Location> callback, boolean askPermission) {
		if (hasLocationPermission()) {
			requestCurrentLocation(callback, askPermission);
		} else if (askPermission) {
			requestLocationPermissions().subscribe(permission -> {
				if (permission.granted) {
					requestCurrentLocation(callback, true);
				}
			}, Logger.getInstance()::logException);
		}
	}

	/**
	 * Passes the last known fix, or else the next one, to LocationProvider and then to the
	 * callback. With location turned off, the system settings are opened only when askToEnable is
	 * true. Needs the location permission; without it nothing happens.
	 */
	@SuppressLint("MissingPermission")
	protected void requestCurrentLocation(Consumer<Location> callback, boolean askToEnable) {
		if (!isLocationEnabled()) {
			if (askToEnable) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			return;
		}
		if (!hasLocationPermission()) {
			return;
		}
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		Location lastLocation = manager.getLastKnownLocation(provider);
		if (lastLocation != null) {
			deliverLocation(lastLocation, callback);
			return;
		}
		manager.requestSingleUpdate(provider, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliverLocation(location, callback);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}, Looper.getMainLooper());
	}

	private void deliverLocation(Location location, Consumer<Location> callback) {
		LocationProvider.getInstance().setLocation(location);
		callback.accept(location);
	}

	/**
	 * Settings the screens need before they work with an order: the location permission, and with
	 * it the current location. Emits the permission result.
	 */
	protected Maybe<Permission> loadSettings() {
		return requestLocationPermissions().doOnSuccess(permission -> {
			if (permission.granted) {
				requestCurrentLocation(location -> {
				}, false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rxPermissions is null until here, so the request methods must not be called before
		// onCreate.
		rxPermissions = new RxPermissions(this);
	}
}
