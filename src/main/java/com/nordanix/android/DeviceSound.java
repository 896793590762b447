/*
 * Connects the native engine's PCM audio stream, a single MP3 track and the vibrator to Android's
 * AudioTrack, MediaPlayer and Vibrator. initAudioPlayback builds a streaming track whose periodic
 * position notification asks native code for more audio, which comes back through writeAudioData.
 * If OEM music was found playing and the user has not forced sound on, silence is written in its
 * place. pause, resume, stop and restart tie the PCM track and the MP3 player to the app
 * lifecycle; restart rebuilds the track from the format saved on the first init. The static
 * queries read the instance set by the constructor, so one must exist before they are called.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

public class DeviceSound
{
	public static final int SOUND_EVENT_PAUSE = 1;
	public static final int SOUND_EVENT_RESUME = SOUND_EVENT_PAUSE+1;
	public static final int SOUND_EVENT_DESTROY = SOUND_EVENT_PAUSE+2;
	public static final int SOUND_EVENT_USER_TURNED_SOUND_ON = SOUND_EVENT_PAUSE+3;
	public static final int SOUND_EVENT_SET_VOLUME = SOUND_EVENT_PAUSE+4;
	public static final int SOUND_EVENT_WRITE_AUDIO_DATA = SOUND_EVENT_PAUSE+5;
	public static final int SOUND_EVENT_IS_OEM_AUDIO_PLAYING = SOUND_EVENT_PAUSE+6;
	
	/**
	 * Frames between playback position notifications on the PCM track; GameRenderer passes the
	 * same value to native init.
	 */
	public static final int NOTIFICATION_PERIOD = 2048;
	public static DeviceSound instance = null;
	
	private DeviceTrack m_audioTrack = null;
	public Vibrator vibrator = null;
	private int bytesWritten = 0;
	public byte [] m_audioData = null;
	public byte [] m_emptyData = null;
	public AudioManager m_audioManager = null;
	
	// When true, game audio is written even while OEM music is playing.
	public boolean m_soundForcedByUser = false;
	public boolean m_oemAudioPlaying = false;
	
	/**
	 * A value of -1 means initAudioPlayback has never run; restart checks the bit rate for this.
	 */
	private int m_nativeBitRate = -1;
	private int m_nativeNumChannels = -1;
	private int m_nativeFrequency = -1;
	/**
	 * Last 0–10 volume requested, reapplied whenever a new track is created.
	 */
	private int m_pcmVolumeZeroToTen = 5;
	
	/** MP3 playback stuff */
	public static final int MP3_EVENT_PLAY						= 1;
	public static final int MP3_EVENT_PAUSE						= MP3_EVENT_PLAY + 1;
	public static final int MP3_EVENT_RESUME					= MP3_EVENT_PLAY + 2;
	public static final int MP3_EVENT_SEEK						= MP3_EVENT_PLAY + 3;
	public static final int MP3_EVENT_STOP						= MP3_EVENT_PLAY + 4;
	
	public static final int MP3_EVENT_SOUND_DISABLED			= MP3_EVENT_PLAY + 5;
	public static final int MP3_EVENT_SOUND_ENABLED				= MP3_EVENT_PLAY + 6;
	public static final int MP3_EVENT_VOLUME_UP					= MP3_EVENT_PLAY + 7;
	public static final int MP3_EVENT_VOLUME_DOWN				= MP3_EVENT_PLAY + 8;
	public static final int MP3_EVENT_VOLUME_MUTE				= MP3_EVENT_PLAY + 9;
	public static final int MP3_EVENT_VOLUME_MAX				= MP3_EVENT_PLAY + 10;
	
	public static final int MP3_EVENT_PROMPT_DELETE_MEDIA		= MP3_EVENT_PLAY + 11;
	public static final int MP3_EVENT_PROMPT_ENABLE_MEDIA		= MP3_EVENT_PLAY + 12;
	public static final int MP3_EVENT_IS_MEDIA_DECLINED			= MP3_EVENT_PLAY + 13;
	/**
	 * Declared out of order: VOLUME_SET is 15 and IS_MUSIC_PLAYING is 16.
	 */
	public static final int MP3_EVENT_IS_MUSIC_PLAYING			= MP3_EVENT_PLAY + 15;
	public static final int MP3_EVENT_VOLUME_SET				= MP3_EVENT_PLAY + 14;
	
	/**
	 * LEFT, RIGHT and BOTH are all 0, so passing any of them to the volume methods changes both
	 * channels.
	 */
	public static final int MP3_SPEAKER_LEFT					= 0;
	public static final int MP3_SPEAKER_RIGHT					= 0;
	public static final int MP3_SPEAKER_BOTH					= 0;
	
	private MediaPlayer m_ourMP3 = null;
	private String m_lastSoundPlayed = null;
	private boolean m_mp3IsPaused = false;
	private boolean m_mp3Enabled = true;
	
	/**
	 * MP3 channel volumes, kept in 0.0–1.0 and applied to each new MediaPlayer when it starts.
	 */
	private float m_leftVolume = 0.50F;
	private float m_rightVolume = 0.50F;

	public DeviceSound()
	{
		instance = this;
		if(vibrator == null)
			vibrator = (Vibrator) GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);

		// The OEM music check runs here and again only in restart, so m_oemAudioPlaying is a
		// snapshot and does not follow later changes.
		determineIfAudioPlaying();
	}
	
	/**
	 * Both buffers are allocated only on the first call; later calls ignore length and return the
	 * first array. m_emptyData stays zero-filled and supplies the silence that writeAudioData
	 * sends.
	 */
	public byte [] getAudioDataArray(int length)
	{
		if(m_audioData == null)
		{
			m_audioData = new byte [ length ];
			// Only fill anew if we really need to. Otherwise use old (cached) data.
			m_emptyData = new byte [ length ];
			GluUtil.zero(m_emptyData);
		}
		
		return m_audioData;
	}
	
	private void determineIfAudioPlaying()
	{
		if(m_audioManager == null)
		{
			m_audioManager = (AudioManager) GameLet.instance.getSystemService( Context.AUDIO_SERVICE );
		}
		
		m_oemAudioPlaying = instance.m_audioManager.isMusicActive();
	}
	
	public void vibrationEvent(boolean play, int elapseMS)
	{
		// elapseMS is in milliseconds; passing false cancels any vibration and ignores elapseMS.
		if(play == true)		vibrator.vibrate(elapseMS);
		else					vibrator.cancel();
	}

	public int getPos()
	{
		return 0;
	}

	/**
	 * Builds a track only while none exists, so a call with a different format has no effect until
	 * stop() clears the track. The format is saved for restart.
	 */
	public void initAudioPlayback( int nativeBitRate, int nativeNumChannels, int nativeFrequency )
	{
		if ( m_audioTrack == null )
		{
			m_nativeBitRate = nativeBitRate;
			m_nativeNumChannels = nativeNumChannels;
			m_nativeFrequency = nativeFrequency;
			
			final int FREQ 		= nativeFrequency;
			// Any channel count other than 2 becomes mono, and any bit rate other than 16 becomes
			// 8-bit.
			final int CHANNEL 	= (nativeNumChannels == 2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
			final int BITS 		= (nativeBitRate == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
			
			// Twice the platform minimum, for example 8192 bytes when the platform reports 4096.
			final int MIN_SIZE = AudioTrack.getMinBufferSize(
						FREQ,
						CHANNEL,
						BITS ) * 2;
			
			m_audioTrack = new DeviceTrack(
							AudioManager.STREAM_MUSIC,
						    FREQ,
						    CHANNEL,
						    BITS,
						    MIN_SIZE,
						    AudioTrack.MODE_STREAM
					);
			
			// setVolume changes the track only when it is non-null, so the stored volume is
			// applied here now that the track exists.
			setVolume(m_pcmVolumeZeroToTen);
			
			m_audioTrack.setPlaybackPositionUpdateListener( new AudioTrack.OnPlaybackPositionUpdateListener()
			{
				public void onMarkerReached(AudioTrack track)
				{
					
				}
				
				public void onPeriodicNotification(AudioTrack track)
				{
					// Callbacks that arrive before native code is ready are dropped, and no data
					// is requested for them.
					if ( GameLet.instance != null && !GameLet.instance.nativeNotReady() )
					{
						GluJNI.requestAudioData();
					}
					
				}
			});
			
			m_audioTrack.setPositionNotificationPeriod( NOTIFICATION_PERIOD );
		}
	}
	
	/**
	 * len bytes from offset 0 are written. When silence is substituted, len must not exceed the
	 * length given to getAudioDataArray.
	 */
	public void writeAudioData(byte [] audioData, int len)
	{
		if(m_audioData == null)
		{
			m_audioData = audioData;
		}
		
		if ( m_audioTrack != null )
		{
			byte []emptyOrData = audioData;
			// Writing zeros instead of skipping the write keeps the track playing, so position
			// notifications, and with them the data requests, continue.
			if(DeviceSound.isOEMAudioPlaying() && !m_soundForcedByUser)
				emptyOrData = m_emptyData;
			
			bytesWritten += m_audioTrack.write( emptyOrData, 0, len );
		}
	}
	
	public void pause()
	{
		// The MP3 is paused or resumed only when a PCM track exists.
		if ( m_audioTrack != null )
		{
			m_audioTrack.pause();
			pauseMP3();
		}
	}
	
	public void resume()
	{
		if ( m_audioTrack != null )
		{
			m_audioTrack.play();
			resumeMP3();
		}
	}
	
	public void stop()
	{
		// This sets m_mp3Enabled to false, so playMP3 refuses new files until restart calls
		// enableMP3.
		disableMP3();

		if ( m_audioTrack != null )
		{
			m_audioTrack.stop();
			m_audioTrack = null;
		}
	}
	
	public void restart()
	{	
		// Runs only after stop() has cleared the track and only if the format was recorded by an
		// earlier init.
		if ( m_audioTrack == null && m_nativeBitRate != -1 )
		{			
			enableMP3();
			determineIfAudioPlaying();
			initAudioPlayback( m_nativeBitRate, m_nativeNumChannels, m_nativeFrequency );
		}
	}
	

	public void setVolume(int zeroToTen)
	{
		m_pcmVolumeZeroToTen = zeroToTen;
		ModifiedVideoView.setVolume(zeroToTen);
		
		if ( m_audioTrack != null )
		{
			// Scale to maximum volume changing it from device to device.
			float val = (zeroToTen * DeviceTrack.getMaxVolume()) / 10.0F;
			if(val > DeviceTrack.getMaxVolume())
			{
				Debug.log("WARNING: Volume higher than max. Either a floating point error or game doesn't represent volume between 0 and 10.");
				Debug.log("val="+val+"    max="+DeviceTrack.getMaxVolume());
				val = DeviceTrack.getMaxVolume();
			}
			
			m_audioTrack.setStereoVolume(val, val);
		}
	}
	
	public static boolean isOEMAudioPlaying()
	{
		return instance.m_oemAudioPlaying;
	}
	
	public static boolean isAudioDisabled()
	{
		// Logs on every call, whichever result it gives.
		if(instance == null)									{ Debug.log("Audio assumed disabled, DS is null"); return true; }
		else if(instance.m_audioTrack == null)					{ Debug.log("Audio assumed disabled, PCM track is null"); return true; }
		else													{ Debug.log("Audio is not disabled."); return false; }
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	/** MP3 Playback functions */
	
	public void playMP3(String filename, boolean loop)
	{	
		if(isOEMAudioPlaying() && !m_soundForcedByUser)
		{
			Debug.log("Attempted to play an MP3 while OEM music playing.");
			return;
		}
		
		// Don't re-play an mp3 already playing.
		if(!GluUtil.safeString(m_lastSoundPlayed).equals(filename) || m_ourMP3 == null)
		{			
			if(!m_mp3Enabled)
			{
				return;
			}	
		}
		else
		{
			if(m_ourMP3.isPlaying())
			{
				Debug.log("Attempted to play an MP3 already playing.");
				return;
			}
		}
		
		// Releases any current player and clears the paused flag before a new one is built.
		stopAndDestroyMP3();
		
		File soundFile = GluUtil.findOptionalResourceFile(filename);
		
		 if(soundFile == null)
		 {
			 Debug.log("Sound file not found on any of the potential paths. "+
					 "(local and SD)");				 
			 return;
		 }
		
		try
		{
			// MediaPlayer keeps its own use of the descriptor, so the stream is closed right after
			// setDataSource and before prepare.
			FileInputStream fis = new FileInputStream(soundFile);
			m_ourMP3 = new MediaPlayer();
			m_ourMP3.setDataSource(fis.getFD());
			fis.close();
			m_ourMP3.prepare();
			m_ourMP3.setLooping(loop);
			
			m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
			
			m_ourMP3.start();
			
			// The filename is recorded only after start() succeeds, so the repeat check above
			// compares against a track that really started.
			m_lastSoundPlayed = filename;
		}
		catch(Exception ex)
		{
			Debug.log("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?"+
					"\nExists: "+soundFile.exists()+
					" Filename: "+soundFile.getAbsolutePath(),ex);
			// Released and cleared so that a later call for the same file retries instead of being
			// treated as the current track.
			if (m_ourMP3 != null)
				m_ourMP3.release();
			m_ourMP3 = null;
			m_lastSoundPlayed = null;
		}
	}
	
	public void pauseMP3()
	{
		// The flag makes repeated pauses harmless, and resumeMP3 restarts only a player that this
		// method paused.
		if ( m_ourMP3 != null && !m_mp3IsPaused )
		{
			m_ourMP3.pause();
			m_mp3IsPaused = true;
		}
	}
	
	public void resumeMP3()
	{
		if ( m_ourMP3 != null && m_mp3IsPaused )
		{
			m_ourMP3.start();
			m_mp3IsPaused = false;
		}
	}
	
	public void seekToMP3(int ms)
	{
		if ( m_ourMP3 != null )
		{
			m_ourMP3.seekTo(ms);
			// After seeking, playback continues unless the player was paused through pauseMP3.
			if ( !m_mp3IsPaused)
				m_ourMP3.start();
		}
	}
	
	public void stopAndDestroyMP3()
	{
		if ( m_ourMP3 != null )
		{
			m_mp3IsPaused = false;
			m_ourMP3.stop();
			m_ourMP3.release();
			m_ourMP3 = null;
		}
	}
	
	public void disableMP3()
	{
		m_mp3Enabled = false;
		stopAndDestroyMP3();
	}
	
	public void enableMP3()
	{
		m_mp3Enabled = true;
		// After disableMP3 the player is null, so this resumes nothing; a later playMP3 is needed
		// to hear music again.
		resumeMP3();
	}
	
	public void volumeUpMP3(int whichSpeaker)
	{		
		if ( whichSpeaker == MP3_SPEAKER_LEFT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_leftVolume += 0.1f;
		}

		if ( whichSpeaker == MP3_SPEAKER_RIGHT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_rightVolume += 0.1f;
		}
		
		correctAndSetVolume();
	}
	
	public void volumeDownMP3(int whichSpeaker)
	{		
		if ( whichSpeaker == MP3_SPEAKER_LEFT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_leftVolume -= 0.1f;
		}

		if ( whichSpeaker == MP3_SPEAKER_RIGHT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_rightVolume -= 0.1f;
		}
		
		correctAndSetVolume();		
	}
	
	public void volumeMinMP3(int whichSpeaker)
	{		
		if ( whichSpeaker == MP3_SPEAKER_LEFT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_leftVolume = 0.0f;
		}

		if ( whichSpeaker == MP3_SPEAKER_RIGHT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_rightVolume = 0.0f;
		}
		
		correctAndSetVolume();		
	}
	
	public void volumeMaxMP3(int whichSpeaker)
	{		
		if ( whichSpeaker == MP3_SPEAKER_LEFT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_leftVolume = 1.0f;
		}

		if ( whichSpeaker == MP3_SPEAKER_RIGHT || whichSpeaker == MP3_SPEAKER_BOTH )
		{
			m_rightVolume = 1.0f;
		}
		
		correctAndSetVolume();		
	}
	
	public void volumeSetMP3(int zeroToOneHundred)
	{
		// For example, 75 gives 0.75 on both channels; values outside 0–100 are clamped by
		// correctAndSetVolume.
		m_leftVolume = m_rightVolume = zeroToOneHundred / 100.0F;

		correctAndSetVolume();		
	}
	
	public boolean isMP3Playing()
	{
		return ( m_ourMP3 == null ) ? false : m_ourMP3.isPlaying();
	}
	
	/**
	 * Clamps both channels to 0.0–1.0. With no player, the values are applied by the next playMP3.
	 */
	private void correctAndSetVolume()
	{
		if ( m_leftVolume < 0.0f ) m_leftVolume = 0.0f;
		else if ( m_leftVolume > 1.0f ) m_leftVolume = 1.0f;
		
		if ( m_rightVolume < 0.0f ) m_rightVolume = 0.0f;
		else if ( m_rightVolume > 1.0f ) m_rightVolume = 1.0f;
		
		if ( m_ourMP3 != null )
			m_ourMP3.setVolume( m_leftVolume, m_rightVolume );
	}
}
