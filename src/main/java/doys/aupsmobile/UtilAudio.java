/*
 * Plays short sine-wave beeps generated in memory. One static AudioTrack is cached per frequency,
 * duration and volume, so a repeated beep reuses its samples. beep and releaseAll are synchronized
 * on the class and share the cache, and after releaseAll the next beep rebuilds its track.
 */
package doys.aupsmobile;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;

public final class UtilAudio
{
	private static final Map<String, TrackData> trackMap = new HashMap<>();
	
	public static void beepScan()
	{
		// A 2700 Hz tone for 100 ms at volume 100, which peaks at Short.MAX_VALUE.
		beep(2700, 100, 100);
	}
	
	public synchronized static void releaseAll()
	{
		for (TrackData data : trackMap.values())
		{
			data.track.stop();
			data.track.release();
		}
		trackMap.clear();
	}
	
	public synchronized static void beep(int toneFreq, int mSec, int volume)
	{
		String key = toneFreq + "," + mSec + "," + volume;
		TrackData data = trackMap.get(key);
		if (data == null)
		{
			data = new TrackData();
			data.pcm = generatePcm(toneFreq, mSec, volume);
			data.track = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				44100, //SampleRate = 44100
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				data.pcm.length * 2, //1 short = 2 bytes
				AudioTrack.MODE_STATIC);
			data.track.write(data.pcm, 0, data.pcm.length);
			trackMap.put(key, data);
		}
		// stop followed by reloadStaticData rewinds the static buffer so each play starts from the
		// first sample.
		data.track.stop();
		data.track.reloadStaticData();
		data.track.play();
	}
	
	private static short[] generatePcm(int toneFreq, int mSec, int volume)
	{
		//SampleRate = 44100
		final int sampleCnt = mSec * 44100 / 1000;
		final short[] pcm = new short[sampleCnt];
		
		// The first and last 132 samples (3 ms) ramp linearly in and out to soften the edges. For
		// 100 ms, that gives 4410 samples at full amplitude from 132 up to 4278.
		final int tailSize = 44100 * 3 / 1000;
		for (int i = 0; i < sampleCnt; ++i)
		{
			//PCM原始数据无文件头
			double dValue = 0;
			double ratio = 1;
			if (i < tailSize)
			{
				ratio = (double) i / tailSize;
			}
			else if (i < sampleCnt - tailSize)
			{
				ratio = 1;
			}
			else
			{
				ratio = (double) (sampleCnt - i) / tailSize;
			}
			dValue = ratio * Math.sin(2 * Math.PI * i * toneFreq / 44100);
			pcm[i] = (short) (dValue * Short.MAX_VALUE * volume / 100);
		}
		return pcm;
	}
	
	private static class TrackData
	{
		public short[] pcm;
		public AudioTrack track;
	}
}
