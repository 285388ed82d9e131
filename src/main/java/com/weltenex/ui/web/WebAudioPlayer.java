/*
 * Rewrites embedded audio-player markup in HTML into links with the "audio:" scheme, and plays
 * those links with a MediaPlayer and an on-screen MediaController. parseHtmlBody rewrites a page
 * body before it is shown. urlLoad returns true after it starts playback for an audio link and
 * false for any other URL. playAudioUrl creates one WebViewAudioPlayerData per MFWebView on first
 * use and stores it on the view. That object owns the player, the control adapter and the
 * controls. It releases the player and removes itself from the view when the view detaches.
 */
package com.weltenex.ui.web;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.ui.MFWebView;
import com.weltenex.ui.dialogs.MFDialog;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAudioPlayer
{
	// All attributes in a single regex. Should work as long as the <audio> tag has nothing except whitespace between start and end
	private static final String EMBEDDED_AUDIO_REGEX_PATTERN = "<div[^>]*?class=\"[^\"]*?audio_player[^\"]*?\"[^>]*>\\s*?<audio[^>]*?\\ssrc=\"([^\"]*)\"[^>]*?>\\s*?</audio>\\s*?</div>";
	/**
	 * $1 is the captured src and %s is the localized link text. For example, <div
	 * class="audio_player"><audio src="a.mp3"></audio></div> becomes <a href="audio:a.mp3">
	 * followed by the link text and </a>.
	 */
	private static final String EMBEDDED_AUDIO_REPLACEMENT = "<a href=\"audio:$1\">%s</a>";
	
	/**
	 * Compiled by ensurePatternCompiled on first use, then reused by every later call.
	 */
	private static Pattern sEmbeddedAudioPattern = null;
	
	private static void ensurePatternCompiled()
	{
		if (sEmbeddedAudioPattern == null)
		{
			sEmbeddedAudioPattern = Pattern.compile(EMBEDDED_AUDIO_REGEX_PATTERN);
			WelteNexApplication.LogDebug("WAP: Pattern: %s", EMBEDDED_AUDIO_REGEX_PATTERN);
		}
	}
	
	public static String parseHtmlBody(final Context context, final String body)
	{
		ensurePatternCompiled();
		
		final Matcher matcher = sEmbeddedAudioPattern.matcher(body);
		// The link text is formatted in once, so every match gets the same text and only its own
		// src in place of $1.
		return matcher.replaceAll(String.format(EMBEDDED_AUDIO_REPLACEMENT, context.getString(R.string.webview_audio_link_text)));
	}
	
	public static boolean urlLoad(final MFWebView view, final String url)
	{
		final boolean handled;
		if (url.startsWith("audio:"))
		{
			// For example, "audio:clip.mp3" gives audioUrl "clip.mp3".
			final String audioUrl = url.substring("audio:".length());
			playAudioUrl(view, audioUrl);
			handled = true;
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	private static void playAudioUrl(final MFWebView view, final String audioUrl)
	{
		WebViewAudioPlayerData data = view.getAudioPlayerData();
		// Null on first use or after the view detached. Otherwise the existing player is reused
		// for the new URL.
		if (data == null)
		{
			data = new WebViewAudioPlayerData(view);
			view.setAudioPlayerData(data);
		}
		
		data.playUrl(audioUrl);
	}
	
	public static class WebViewAudioPlayerData
	{
		public final MediaPlayer mp;
		public final MediaPlayerController mpc;
		public final MediaController mc;
		
		private final Context mContext;
		final MFWebView mWebView;
		
		public WebViewAudioPlayerData(final MFWebView view)
		{
			mp = new MediaPlayer();
			mpc = new MediaPlayerController(mp);
			mContext = view.getContext();
			mWebView = view;
			mc = new MediaController(mContext);
			
			// The controls act on the player only through mpc, which reports a duration of 0 until
			// the player is prepared.
			mc.setMediaPlayer(mpc);
			mc.setAnchorView(mWebView);
			
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(final MediaPlayer mp)
				{
					mc.hide();     
				}
			});
			
			// This replaces any touch listener already set on the view. On each touch-down it
			// injects script so the next click in the page navigates once to mfapp:injectedclick
			// and then unhooks itself. Both branches return false, so the web view still handles
			// the touch.
			mWebView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(final View v, final MotionEvent event)
				{
					// Work around for the android bug with TextView Select, etc.
					
					final boolean handled;
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						((MFWebView)v).loadUrl("javascript:(function() { "
								  +"document.onclick = function() { "
								  +"   document.location.href = 'mfapp:injectedclick';"
								  +"   document.onclick = null;"
								  +"};"
								+"})()");
						
						handled = false;
					}
					else
					{
						handled = false;
					}
					
					return handled;
				}
			});
			
			mWebView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewDetachedFromWindow(final View v)
                {
                    // After release the player can't be used again. The view's data is cleared so
                    // the next audio link builds a fresh player, and the listener removes itself
                    // so this runs only once.
                    mp.release();
                    mWebView.setAudioPlayerData(null);
                    v.removeOnAttachStateChangeListener(this);
                }
    
                @Override
                public void onViewAttachedToWindow(final View v)
                {
                    // Do nothing
                }
            });
		}
		
		public void playUrl(final String audioUrl)
		{
			final MFDialog progress = (MFDialog)MFDialog.showInderminateProgressDialog(mContext,
					mContext.getString(R.string.vent_venligst), mContext.getString(R.string.vent_venligst), false);
			
			// The player is marked unprepared before reset, so the controls stop reading the
			// duration of a player being reset.
			mpc.setPrepared(false);
			
			// reset puts the player back in the idle state, which setDataSource requires even if a
			// clip was playing.
			mp.reset();
			
			try
			{
				mp.setDataSource(mContext, Uri.parse(audioUrl));
			}
			catch (IllegalArgumentException e)
			{
				// Each failure logs the error, closes the progress dialog and leaves the player
				// idle and unprepared.
				WelteNexApplication.LogError(e);
				progress.dismiss();
				return;
			}
			catch (SecurityException e)
			{
				WelteNexApplication.LogError(e);
				progress.dismiss();
				return;
			}
			catch (IllegalStateException e)
			{
				WelteNexApplication.LogError(e);
				progress.dismiss();
				return;
			}
			catch (IOException e)
			{
				WelteNexApplication.LogError(e);
				progress.dismiss();
				return;
			}
			
			// prepare synchronously locks up the UI
			mp.prepareAsync();
			
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(final MediaPlayer mp)
				{
					// Once the player is prepared, playback starts and the controls are shown.
					progress.dismiss();
					mpc.setPrepared(true);
					mp.start();
					mc.show();
				}
			});
			
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(final MediaPlayer mp, final int what, final int extra)
				{
					progress.dismiss();
					// Returning false makes MediaPlayer also call the completion listener, which
					// hides the controls.
					return false;
				}
			});
		}
	}
	
	/**
	 * Adapts the MediaPlayer to the interface MediaController uses, and tracks whether it has been
	 * prepared.
	 */
	static class MediaPlayerController implements MediaController.MediaPlayerControl
	{
		private final MediaPlayer mMp;
		private boolean mIsPrepared = false;
		
		public MediaPlayerController(final MediaPlayer mp)
		{
			mMp = mp;
		}
		
		public boolean isPrepared()
		{
			return mIsPrepared;
		}
		
		public void setPrepared(final boolean prepared)
		{
			mIsPrepared = prepared;
		}
		@Override
		public boolean canPause()
		{
			return true;
		}

		@Override
		public boolean canSeekBackward()
		{
			return true;
		}

		@Override
		public boolean canSeekForward()
		{
			return true;
		}

		@Override
		public int getBufferPercentage()
		{
			// Always reports 0, so the controls show no buffering progress.
			return 0;
		}

		@Override
		public int getCurrentPosition()
		{
			return mMp.getCurrentPosition();
		}

		@Override
		public int getDuration()
		{
			// Before preparation this reports 0 instead of asking the player for a duration it
			// doesn't yet have.
			return mIsPrepared ? mMp.getDuration() : 0;
		}

		@Override
		public boolean isPlaying()
		{
			return mMp.isPlaying();
		}

		@Override
		public void pause()
		{
			mMp.pause();
		}

		@Override
		public void seekTo(final int pos)
		{
			mMp.seekTo(pos);
		}

		@Override
		public void start()
		{
			mMp.start();
		}

		@Override
		public int getAudioSessionId()
		{
			return mMp.getAudioSessionId();
		}
	}
}
