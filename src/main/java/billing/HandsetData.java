/*
 * Collects device facts from android.os.Build and the SDK version from EnvironmentConfig into a
 * JSON object. It adds the Android ID and network type names when they are available. The result
 * is kept as JSON text and handed out URI-encoded.
 */
package billing;

import android.content.ContentResolver;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandsetData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Kept as its JSON text, which serializes with the Transaction that holds it.
	private final String json;

	public HandsetData(final ContentResolver contentResolver, final NetworkInfo network) {
		final JSONObject json = new JSONObject();
		try {
			json.put("version", EnvironmentConfig.getInstance().getSdkVersion());
			json.put("sdk", "android");
			json.put("apiVersion", Build.VERSION.SDK);
			json.put("device", Build.DEVICE);
			json.put("board", Build.BOARD);
			json.put("brand", Build.BRAND);
			json.put("model", Build.MODEL);

			// Optional fields are added only when the resolver or network and the value it yields
			// are non-null, so missing data leaves the key out instead of storing null.
			if (contentResolver != null) {
				final String id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
				if (id != null) {
					json.put("id", id);
				}
			}

			if (network != null) {
				if (network.getTypeName() != null) {
					json.put("connectionType", network.getTypeName());
				}
				if (network.getSubtypeName() != null) {
					json.put("networkType", network.getSubtypeName());
				}
			}
		} catch (final JSONException e) {
			Log.e("HandsetData", "JSON Exception while processing handset data", e);
		}
		// Runs even after a JSONException, keeping whatever fields were added before the failure.
		this.json = json.toString();
	}

	public final String toEncodedString() {
		return Uri.encode(json);
	}
}
