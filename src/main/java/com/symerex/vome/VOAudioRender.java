/*
 * Plays 16-bit PCM audio through one Android AudioTrack in streaming mode. aropen builds a track
 * at the minimum buffer size, and arwrite calls aropen and arstart again when no track exists or
 * the sample rate or channel count differs from the stored values. arstop and arclose release the
 * track, so the next arwrite starts a fresh one.
 */
package com.symerex.vome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VOAudioRender {

	public AudioTrack mAudioTrack = null;
	public int mSampleRate = 0;
	public int mChannelCount = 0;
	
	
	public int aropen(int sampleRate, int channelCount, int bitsPerSample,
			int framesPerBuffer){
		
		// Any earlier track is stopped and released first, so only one track is held at a time.
		if (mAudioTrack != null)
			arclose();
		
		// A channelCount of 1 gives mono; 2, or any other count, gives stereo.
		int channelConfig = (channelCount == 1) ?
	            AudioFormat.CHANNEL_CONFIGURATION_MONO :
	            AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
	            channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE){
			// The track stays null and the stored rate and count keep their old values, so the
			// next arwrite tries to open again.
			return -1;
		}
		int bufferSize = minBufferSize;	
		
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
	            channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
	            AudioTrack.MODE_STREAM);
		
		// arwrite compares against these to detect a format change, such as 44100 Hz stereo
		// followed by 48000 Hz stereo.
		mSampleRate = sampleRate;
		mChannelCount = channelCount;
		
		return 0;
	}
	
	public void arstart(){

		if (mAudioTrack != null){
			mAudioTrack.play();
		}

	}
	
	public void arsetVolume(float left, float right){
		
		if (mAudioTrack != null){
			mAudioTrack.setStereoVolume(left, right);
		}
		
	}
	
	public void arstop(){
		if (mAudioTrack != null){
			mAudioTrack.stop();
			// arclose stops the track again and releases it.
			arclose();
		}
	}
	
	public long arwrite(byte[] audioData, int offsetInBytes, int sizeInBytes, int sampleRate, int channelCount){

		// re-initialize audio track if missing or the format changed
		if (mAudioTrack == null || sampleRate != mSampleRate || mChannelCount != channelCount){
			aropen(sampleRate, channelCount, 0, 0);
			arstart();
		}
		
		if (mAudioTrack != null){
			mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
		}
		
		return 0;
	}	
	
	public void arflush(){
		if (mAudioTrack != null){
			mAudioTrack.flush();
		}
	}
	
	public void arpause(){
		if (mAudioTrack != null){
			mAudioTrack.pause();
		}
	}
	
	public void arclose(){
		if (mAudioTrack != null){
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
