package com.nordanix.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Push notifications through the platform's cloud-to-device messaging intents. Registration is
 * asked of the push service with a REGISTER intent; its answer and later messages come back as
 * broadcasts to m_receiver. State is kept in android_push_data.dat in the save directory.
 */
public class GluPush
{
	public static GluPush instance = null;

	private static final String PUSH_DATA_FILE = "android_push_data.dat";
	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	/**
	 * The sender account the push service knows the game by. Nothing in the game names one.
	 */
	public static String SENDER_ID = null;

	private Context m_context = null;
	private BroadcastReceiver m_receiver = null;

	private boolean m_refused = false;
	private boolean m_refusalShown = false;
	private String m_registrationID = null;
	/**
	 * NUL-terminated alert and payload of the message not yet consumed; both null when none is
	 * pending.
	 */
	private byte[] m_alert = null;
	private byte[] m_payload = null;

	public GluPush()
	{
		instance = this;
	}

	/**
	 * Runs on every GameLet start; the receiver is registered once, on the application context,
	 * so it outlives the activity.
	 */
	public void init()
	{
		m_context = GameLet.instance.getApplicationContext();
		load();

		if (m_receiver == null)
		{
			m_receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (ACTION_REGISTRATION.equals(intent.getAction()))
					{
						handleRegistration(intent);
					}
					else
					{
						handleMessage(intent);
					}
				}
			};
			IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
			filter.addAction(ACTION_RECEIVE);
			m_context.registerReceiver(m_receiver, filter);
		}
	}

	public void registerPush()
	{
		if (!Settings.PUSH_ENABLED)
		{
			return;
		}
		Debug.log("GluPush.registerPush()");

		Intent register = new Intent(ACTION_REGISTER);
		register.setPackage(PUSH_SERVICE_PACKAGE);
		register.putExtra("app", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
		register.putExtra("sender", SENDER_ID);
		m_context.startService(register);
	}

	/**
	 * The user asked for push from the game menu: the refusal is forgotten and registration is
	 * asked for again.
	 */
	public void userRequestedPush()
	{
		m_refused = false;
		m_refusalShown = false;
		save();
		registerPush();
	}

	private void handleRegistration(Intent intent)
	{
		final String id = intent.getStringExtra("registration_id");
		Debug.log("GluPush registration: id=" + id + " error=" + intent.getStringExtra("error"));

		if (id != null)
		{
			m_registrationID = id;
			m_refused = false;
		}
		else if (intent.getStringExtra("error") != null)
		{
			m_refused = true;
		}
		save();
	}

	private void handleMessage(Intent intent)
	{
		final String alert = intent.getStringExtra("alert");
		final String payload = intent.getStringExtra("payload");

		m_alert = (alert == null) ? null : GluUtil.stringToNativeByteArray(alert);
		m_payload = (payload == null) ? null : GluUtil.stringToNativeByteArray(payload);
		save();
	}

	public boolean shouldDisplayPushRefusalModal()
	{
		return m_refused && !m_refusalShown;
	}

	public void displayPushDialog()
	{
		m_refusalShown = true;
		save();
		GluUtil.openModalDialog(null, GluUtil.getString(R.string.IDS_PUSH_REFUSED), GluUtil.getString(R.string.IDS_OK));
	}

	public int wasPushRefused()
	{
		return m_refused ? 1 : 0;
	}

	public int isPushPending()
	{
		return (m_alert != null || m_payload != null) ? 1 : 0;
	}

	public byte[] getCurrentAlert()
	{
		return m_alert;
	}

	public byte[] getCurrentPayload()
	{
		return m_payload;
	}

	public void consumeEvent()
	{
		m_alert = null;
		m_payload = null;
		save();
	}

	// File: refused, refusal shown, registration id ("" for none), alert, payload (length, -1
	// for none, then the bytes).
	private void load()
	{
		File f = new File(GluUtil.getLocalSaveDirectory() + PUSH_DATA_FILE);
		if (!f.exists())
		{
			return;
		}

		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new FileInputStream(f));
			m_refused = in.readBoolean();
			m_refusalShown = in.readBoolean();
			m_registrationID = in.readUTF();
			if (m_registrationID.length() == 0)
			{
				m_registrationID = null;
			}
			m_alert = readBytes(in);
			m_payload = readBytes(in);
		}
		catch (Exception ex)
		{
			Debug.log("GluPush: could not read " + PUSH_DATA_FILE, ex);
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (Exception _ex) {}
			}
		}
	}

	private void save()
	{
		DataOutputStream out = null;
		try
		{
			out = new DataOutputStream(new FileOutputStream(GluUtil.getLocalSaveDirectory() + PUSH_DATA_FILE));
			out.writeBoolean(m_refused);
			out.writeBoolean(m_refusalShown);
			out.writeUTF(m_registrationID == null ? "" : m_registrationID);
			writeBytes(out, m_alert);
			writeBytes(out, m_payload);
		}
		catch (Exception ex)
		{
			Debug.log("GluPush: could not write " + PUSH_DATA_FILE, ex);
		}
		finally
		{
			if (out != null)
			{
				try { out.close(); } catch (Exception _ex) {}
			}
		}
	}

	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		final int len = in.readInt();
		if (len < 0)
		{
			return null;
		}
		byte[] ret = new byte[len];
		in.readFully(ret);
		return ret;
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws Exception
	{
		if (data == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		out.write(data);
	}
}
