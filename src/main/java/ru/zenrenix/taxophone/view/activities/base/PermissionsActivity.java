package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import g.c.j_2;
import ru.zenrenix.taxophone.R;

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
	protected j_2<Permission> requestLocationPermissions() {
		return rxPermissions
				.p(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
				.w(this::handleLocationPermission)
				.P();
	}

	//** Запускает запрос разрешений на получение геолокации и доступа к файлам */
	protected j_2<Permission> requestLocationAndStoragePermissions() {
		return rxPermissions
				.p(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
				.w(this::handleLocationAndStoragePermission)
				.P();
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
	public j_2<Boolean> requestContactsPermission() {
		return rxPermissions.request(Manifest.permission.READ_CONTACTS)
				.w(this::showContactsDeniedToast)
				.P();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rxPermissions is null until here, so the request methods must not be called before
		// onCreate.
		rxPermissions = new RxPermissions(this);
	}
}
