/*
 * Reads the Google Play services advertising ID and stores it in the private "user" preferences
 * under "gps_adid", where ChatWebViewClient reads it for banner requests. doInBackground runs on a
 * worker thread, which the blocking getAdvertisingIdInfo call needs.
 */
package info.lansato.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * 広告IDを取得して保存する。
 *
 */
public final class AdIdFetcher extends AsyncTask<Object, String, Void> {
  private Context context = null;


  /**
   * コンストラクタ。
   * @param main 呼び出し元のContext
   */
  public AdIdFetcher(final Context main) {
    this.context = main;
  }

  @Override
  protected Void doInBackground(final Object... params) {
    fetchAdvertisingId();
    return null;
  }

  private void fetchAdvertisingId() {
    // get AdvertisingId
    try {
      // Any of the caught failures leaves the stored ID as it was; if none was ever stored,
      // readers fall back to an empty string.
      final AdvertisingIdClient.Info idInfo =
              AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

      if (idInfo != null) {
        final String gpsAdId = idInfo.getId();
        final SharedPreferences adIdPrefs =  context.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = adIdPrefs.edit();
        // The synchronous commit that follows is fine here because this code already runs on the
        // worker thread.
        editor.putString("gps_adid", gpsAdId);

        // set ADID into app preference
        editor.commit();
      }
    } catch (IOException | NullPointerException
    | GooglePlayServicesNotAvailableException
    | GooglePlayServicesRepairableException e) {
      // 何もしない.
    }
  }
}
