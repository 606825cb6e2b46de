/*
 * Shows a map centred on a destination unit and follows the device toward it during an arrival.
 * The unit's name and coordinates, the arrival id, the threshold distance, an icon, colours and
 * the panic-button flag all come from intent extras. Drawing waits until both the map callback and
 * the first layout pass have fired; either one may come first, and they are serialised on
 * syncLoad. After that, a Google API client connects, location settings are checked, and
 * LocationService is told to start updates. Two broadcast receivers then bring position updates
 * and server results back in, and either can end the screen.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.LocationService;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.widget.FontAwesomeButton;
import evnedor.commons.utils.StringUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import timber.log.Timber;

public class ChegadaActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = "ChegadaActivity";
	/**
	 * Request code for the location-settings resolution dialog; the answer comes back in
	 * onActivityResult.
	 */
	private final static int REQUEST_CHECK_SETTINGS = 1;

	private GoogleMap map;
	private GoogleApiClient googleLocationApiClient;
	private Marker unidadeMarker;
	private Circle minDistanceCircle;
	/**
	 * Radius in meters of the shaded circle around the unit, and the distance at which the screen
	 * switches to "near" mode. The 3000 default holds only when no extras arrive, because a
	 * missing "distancia" extra makes Bundle.getInt return 0.
	 */
	private int minDistance = 3000;

	private FontAwesomeButton btBack;
	private FontAwesomeButton btTipoChegada;
	private RelativeLayout rlChegada;
	private RelativeLayout rlTitle;
	private Button btPanico;
	private Button btCancelarPanico;
	private TextView tvInfo;

	private LatLng unidadeLocation;
	private String unidadeNome;
	private Location lastLocation;
	/**
	 * Arrival id from the extras; it stays 0 when there are no extras, and it is passed to
	 * LocationService and EvneDorClient.
	 */
	private long chegada;
	private boolean showPanicButton;
	private ResultBroadcastReceiver resultReceiver;
	private SetLocationBroadcastReceiver setLocationReceiver;

	/**
	 * Becomes true after the first global layout of rlChegada; guarded by syncLoad together with
	 * map.
	 */
	private boolean layoutDone;
	private final Object syncLoad = new Object();

	private EvneDorServiceConnection service;
	/**
	 * Tracks whether doBindService ran, so doUnbindService unbinds at most once.
	 */
	private boolean mIsBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chegada);

		// Every failure during setup is only logged, so the activity can stay partly initialised,
		// for example without its receivers or map callback.
		try {
			MessageService.startService(this);

			service = new EvneDorServiceConnection();
			doBindService();

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			layoutDone = false;
			lastLocation = null;

			rlChegada = findViewById(R.id.rlChegada);
			rlChegada.getViewTreeObserver().addOnGlobalLayoutListener(this);
			rlTitle = findViewById(R.id.rlTitle);
			btBack = findViewById(R.id.btBack);
			btTipoChegada = findViewById(R.id.btTipoChegada);
			tvInfo = findViewById(R.id.tvInfo);
			btPanico = findViewById(R.id.btPanico);
			btCancelarPanico = findViewById(R.id.btCancelarPanico);

			btBack.setOnClickListener(this::onBackClick);
			btPanico.setOnClickListener(this::onPanicoClick);
			btCancelarPanico.setOnClickListener(this::onCancelarPanicoClick);

			// mantem tela ativa
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// With no extras, unidadeLocation stays null and checkAllLoaded never starts location,
			// so the map stays empty.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The "unidade" extra must be a JSON object with nome, latitude and longitude; a
				// missing key throws and is caught by the outer handler.
				JsonObject unidade = JsonParser.parseString(extras.getString("unidade")).getAsJsonObject();
				chegada = extras.getLong("chegada");
				String icone = extras.getString("icone");

				btTipoChegada.setFaIcon(this, icone);

				minDistance = extras.getInt("distancia");

				unidadeNome = unidade.get("nome").getAsString();
				unidadeLocation = new LatLng(unidade.get("latitude").getAsDouble(), unidade.get("longitude").getAsDouble());

				showPanicButton = extras.getBoolean("showPanicButton", false);

				aplicaPersonalizacao(extras.getString("bgColor"), extras.getString("fgColor"));
			}

			btPanico.setVisibility(showPanicButton ? View.VISIBLE : View.GONE);
			btCancelarPanico.setVisibility(View.GONE);

			// Receivers are registered after the service starts; they are not exported, so only
			// broadcasts from inside this app are received.
			LocationService.startService(this, chegada, unidadeLocation);

			resultReceiver = new ResultBroadcastReceiver();
			ContextCompat.registerReceiver(this, resultReceiver, new IntentFilter(EvneDorUtils.getBroadcastLocationUpdate(this)), ContextCompat.RECEIVER_NOT_EXPORTED);

			setLocationReceiver = new SetLocationBroadcastReceiver();
			ContextCompat.registerReceiver(this, setLocationReceiver, new IntentFilter(EvneDorUtils.getBroadcastSetLocation(this)), ContextCompat.RECEIVER_NOT_EXPORTED);

			if (mapFragment != null)
				mapFragment.getMapAsync(this);
		}
		catch (Throwable t) {
			Timber.tag(TAG).e(t, "Falha na inicialização");
		}
	}

	/**
	 * The flag is set to true whatever bindService returns.
	 */
	private void doBindService() {
		bindService(new Intent(this, MessageService.class), service, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(resultReceiver);
		unregisterReceiver(setLocationReceiver);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		doUnbindService();
		super.onDestroy();
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(service);
			mIsBound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the message service each time the activity comes back to the foreground, not
		// only on creation.
		MessageService.startService(this);
	}

	@Override
	public void onBackPressed() {
		finalizar(RESULT_CANCELED);
	}

	public void onBackClick(View v) {
		finalizar(RESULT_CANCELED);
	}

	/**
	 * Stops the location service and disconnects the API client before setting the result. Only a
	 * cancel sends EvneDorClient an update for this arrival with -1 and false; RESULT_OK does not.
	 */
	private void finalizar(int resultCode) {
		stopLocation();

		if (resultCode == RESULT_CANCELED)
			EvneDorClient.getInstance().sendLocationUpdate(this, chegada, -1, false);

		setResult(resultCode);
		finish();
	}

	/**
	 * Switches the alert flag in LocationService and swaps which of the two panic buttons is
	 * visible, so exactly one of them shows at a time.
	 */
	public void onPanicoClick(View v) {
		LocationService.setAlertaAcionado(this, true);
		btPanico.setVisibility(View.GONE);
		btCancelarPanico.setVisibility(View.VISIBLE);
	}

	public void onCancelarPanicoClick(View v) {
		LocationService.setAlertaAcionado(this, false);
		btCancelarPanico.setVisibility(View.GONE);
		btPanico.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 0: {
				// Covers an empty result array; otherwise the first two results must both be
				// granted. Granting calls startLocation again, and refusing shows a dialog whose
				// cancel finishes the screen.
				if (grantResults.length < 2)
					return;

				if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
					startLocation();
				else
					showDialog(getString(R.string.liberar_localizacao, AndroidUtils.getApplicationName(this)), (DialogInterface dialog) -> finalizar(RESULT_CANCELED));
			}
		}
	}

	private void showDialog(String text, DialogInterface.OnCancelListener cancelListener) {
		showDialog(new AlertDialog.Builder(this)
				.setCancelable(true)
				.setOnCancelListener(cancelListener)
				.setMessage(text));
	}

	/**
	 * Shows the dialog on the UI thread; an exception from show() is only logged.
	 */
	private void showDialog(AlertDialog.Builder dialogBuilder) {
		runOnUiThread(() -> {
			try {
				dialogBuilder.show();
			}
			catch (Throwable t) {
				Timber.tag(TAG).e(t, "show dialog failed");
			}
		});
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Shares the syncLoad lock with onGlobalLayout, so whichever of the two callbacks runs
		// second sees both flags set and calls checkAllLoaded.
		synchronized (syncLoad) {
			this.map = map;

			checkAllLoaded();
		}
	}

	@Override
	public void onGlobalLayout() {
		synchronized (syncLoad) {
			// Only the first layout pass counts; the listener is removed so later layouts do not
			// trigger startLocation again.
			if (!layoutDone) {
				layoutDone = true;

				CompatibilityUtils.removeOnGlobalLayoutListener(rlChegada.getViewTreeObserver(), this);

				checkAllLoaded();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Adds a one-shot listener so the camera is re-fitted only after the layout for the new
		// configuration is done.
		rlChegada.getViewTreeObserver().addOnGlobalLayoutListener(new OrientationChangeOnGlobalLayoutListener());
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts location only when the map, the first layout and the unit coordinates are all
	 * present.
	 */
	private void checkAllLoaded() {
		if (map == null)
			return;
		if (!layoutDone)
			return;
		if (unidadeLocation == null)
			return;

		startLocation();
	}

	private void stopLocation() {
		LocationService.stopService(this);

		if (googleLocationApiClient != null) {
			try {
				if (googleLocationApiClient.isConnected())
					googleLocationApiClient.disconnect();
			}
			catch (Throwable t) {
				Timber.tag(TAG).e(t, "stop location failed");
			}
		}
	}

	/**
	 * Both fine and coarse permission are needed. Without them a permission request is made
	 * instead, and the result handler calls this method again. It draws the unit marker and a
	 * translucent blue circle of radius minDistance, fits the camera to the circle, then connects
	 * the client, which continues in onConnected.
	 */
	private void startLocation() {
		try {
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				map.setMyLocationEnabled(true);
				map.getUiSettings().setMapToolbarEnabled(false);

				unidadeMarker = map.addMarker(new MarkerOptions().position(unidadeLocation).title(unidadeNome));
				unidadeMarker.showInfoWindow();

				map.setTrafficEnabled(true);

				minDistanceCircle = map.addCircle(new CircleOptions()
						.center(unidadeLocation)
						.radius(minDistance)
						.fillColor(Color.argb(50, 0, 0, 255))
						.strokeWidth(0));

				fitToMinDistance();

				// The API client is built only after the map objects exist, so location broadcasts
				// that reach setLocation find minDistanceCircle and unidadeMarker already set.
				googleLocationApiClient = new GoogleApiClient.Builder(this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();

				googleLocationApiClient.connect();
			}
			else
				CompatibilityUtils.requestLocationPermission(this);
		}
		catch (Throwable t) {
			// Failures are logged and also recorded in Crashlytics.
			Timber.tag(TAG).e(t);
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	private void fitToMinDistance() {
		// Does nothing before startLocation has created the circle; uses 20 dp padding around the
		// bounds.
		if ((map != null) && (minDistanceCircle != null))
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(getCircleBounds(minDistanceCircle), dipToPixels(20)));
	}

	private LatLngBounds getCircleBounds(Circle circle) {
		return getCircleBounds(circle.getCenter(), circle.getRadius());
	}

	/**
	 * Earth's equatorial radius in meters, used for the degree conversion below.
	 */
	private static final double EARTH_RADIUS = 6378000.0;

	/**
	 * Builds a square box around a point from a radius in meters. The latitude half-span is
	 * radius/EARTH_RADIUS converted to degrees, and the longitude half-span is widened by
	 * 1/cos(latitude). Example: 3000 m gives rlat ≈ 0.02695°, and at latitude -23.5° (cos ≈ 0.917)
	 * rlon ≈ 0.02939°. rlon grows without limit as the latitude nears ±90°.
	 */
	private LatLngBounds getCircleBounds(LatLng centerPt, double radius) {
		double rlat = (radius / EARTH_RADIUS) * (180 / Math.PI);
		double rlon = rlat / Math.cos(centerPt.latitude * Math.PI / 180);

		double rlonNE = centerPt.longitude + rlon;
		double rlonSW = centerPt.longitude - rlon;
		double rlatNE = centerPt.latitude + rlat;
		double rlatSW = centerPt.latitude - rlat;

		return new LatLngBounds.Builder()
				.include(new LatLng(rlatNE, rlonNE))
				.include(new LatLng(rlatSW, rlonSW))
				.build();
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// The permission check is repeated because the client can connect after the permission
			// has been revoked. Next comes the last-known location, then the settings check, which
			// leads on to starting updates.
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				LocationService.getLastLocation(this);

				requestSettings();
			}
			else
				CompatibilityUtils.requestLocationPermission(this);
		}
		catch (Throwable t) {
			Timber.tag(TAG).e(t);
		}
	}

	/**
	 * Ignores updates that arrive before startLocation has drawn the circle, and in that case
	 * lastLocation is not updated. Example with minDistance 3000: 3200 keeps the circle and the
	 * general text and clears the snippet; 2800 hides the circle, shows the near text, and puts
	 * the formatted 2800 on the marker.
	 */
	private void setLocation(Location location, int distancia) {
		Timber.tag(TAG).d(distancia + "m " + location);

		if (minDistanceCircle == null)
			return;

		if (distancia > minDistance) {
			minDistanceCircle.setVisible(true);

			tvInfo.setText(R.string.chegadas_info);

			unidadeMarker.setSnippet(null);
			unidadeMarker.showInfoWindow();
		}
		else {
			minDistanceCircle.setVisible(false);

			tvInfo.setText(R.string.chegadas_info_near);

			unidadeMarker.setSnippet(StringUtils.metersToDisplay(distancia));
			unidadeMarker.showInfoWindow();
		}

		fitToPath(location);

		lastLocation = location;
	}

	/**
	 * Fits the camera to the device, the unit, and a 50 m box around the unit. The box gives the
	 * bounds a minimum size when the device stands at the unit. Padding is 120 dp, and the camera
	 * animates rather than jumps.
	 */
	private void fitToPath(Location location) {
		try {
			LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			LatLngBounds mdBounds = getCircleBounds(unidadeLocation, 50);
			LatLngBounds bounds = new LatLngBounds.Builder().include(locationLatLng).include(unidadeLocation).include(mdBounds.northeast).include(mdBounds.southwest).build();

			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dipToPixels(120)));
		}
		catch (Throwable t) {
			Timber.tag(TAG).e(t);
		}
	}

	private int dipToPixels(int dipValue) {
		// Converts dp to pixels for the current density and truncates; for example 20 dp at
		// density 2.0 gives 40 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Checks the device settings against LocationService.LOCATION_REQUEST. On success updates
	 * start. When the status is RESOLUTION_REQUIRED the system dialog opens and its answer comes
	 * back in onActivityResult. Any other failure code leaves updates unstarted.
	 */
	private void requestSettings() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(LocationService.LOCATION_REQUEST)
				.setAlwaysShow(true);

		SettingsClient settingsClient = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

		task.addOnCompleteListener((@NonNull Task<LocationSettingsResponse> completedTask) -> {
			try {
				completedTask.getResult(ApiException.class);

				// All location settings are satisfied.
				startLocationUpdates();
			}
			catch (ApiException exception) {
				if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
					try {
						((ResolvableApiException) exception).startResolutionForResult(ChegadaActivity.this, REQUEST_CHECK_SETTINGS);
					}
					catch (IntentSender.SendIntentException ignored) {
					}
			}
		});
	}

	private void startLocationUpdates() {
		// The permission is checked again before starting, because this can run later from the
		// settings dialog result.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			LocationService.startLocation(this);
		else
			CompatibilityUtils.requestLocationPermission(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Accepting the settings dialog starts updates, while cancelling it runs the settings
			// check again, so the user keeps being asked until they accept or leave.
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						try {
							startLocationUpdates();
						}
						catch (Throwable t) {
							Timber.tag(TAG).e(t);
						}
						break;
					case Activity.RESULT_CANCELED:
						try {
							requestSettings();
						}
						catch (Throwable t) {
							Timber.tag(TAG).e(t);
						}
						break;
				}
				break;
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Only logs to Crashlytics; no retry is made, so location updates are never started
		// through this client.
		FirebaseCrashlytics.getInstance().log("maps api connection failed: " + connectionResult.toString());
	}

	/**
	 * A SUCCESS result is ignored. A non-success result carrying "CHEGADA_FINALIZADA" ends the
	 * screen with RESULT_OK, which skips the cancel update in finalizar; any other message is only
	 * logged.
	 */
	private void onResponseReceived(OperationResult result, String response) {
		if (result != OperationResult.SUCCESS)
			if (response.equals("CHEGADA_FINALIZADA"))
				finalizar(RESULT_OK);
			else
				Timber.tag(TAG).e(response);
	}

	class ResultBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "result" byte is passed to OperationResult.get as -1.
			ChegadaActivity.this.onResponseReceived(OperationResult.get(intent.getByteExtra("result", (byte) -1)), intent.getStringExtra("message"));
		}
	}

	class SetLocationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Location location = intent.getParcelableExtra("location");
			// A missing "distance" extra becomes 0, which is never above minDistance when
			// minDistance is zero or positive, so such an update is shown as near.
			int distancia = intent.getIntExtra("distance", 0);

			ChegadaActivity.this.setLocation(location, distancia);
		}
	}

	class OrientationChangeOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			CompatibilityUtils.removeOnGlobalLayoutListener(rlChegada.getViewTreeObserver(), this);

			// Prefers re-fitting to the last known path; before any location arrives, it falls
			// back to the circle bounds.
			if ((map != null) && layoutDone)
				if (lastLocation != null)
					fitToPath(lastLocation);
				else
					fitToMinDistance();
		}
	}

	/**
	 * Both colours are parsed before any view changes, so a missing or unparsable value in either
	 * one leaves every view with its layout colour and is only logged.
	 */
	private void aplicaPersonalizacao(String bgColor, String fgColor) {
		try {
			int corFundo = Color.parseColor(bgColor);
			int corFrente = Color.parseColor(fgColor);

			rlTitle.setBackgroundColor(corFundo);
			btBack.setTextColor(corFrente);
			btTipoChegada.setTextColor(corFrente);
			tvInfo.setTextColor(corFrente);
		}
		catch (Throwable t) {
			Timber.tag(TAG).e(t, "ChegadaActivity.aplicaPersonalizacao Falhou");
		}
	}
}
