/*
 * Turns screen-off and screen-on broadcasts into event bus posts, with a delay. Once the screen
 * has stayed off for the configured sleep duration, a screen-off event is posted. A screen-on
 * event follows only if that screen-off event actually fired. The timer thread and the receiver
 * share sleepTimer and didTriggerEventScreenOff under the receiver's monitor.
 */
package net.qualelio.openvpn.client.api14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import net.qualelio.openvpn.client.api14.models.OnScreenOffEvent;
import net.qualelio.openvpn.client.api14.models.OnScreenOnEvent;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScreenStatusReceiver extends BroadcastReceiver {

	public final static Logger LOGGER = LoggerFactory.getLogger(ScreenStatusReceiver.class);

	public final EventBus eventBus;
	public final QualeLioPreferences preferences;
	
	/**
	 * Reset on each screen-off and set by the timer task, so screen-on posts its event only when
	 * the delayed screen-off event was posted.
	 */
	public boolean didTriggerEventScreenOff;
	public Timer sleepTimer;


    public ScreenStatusReceiver(EventBus eventBus, QualeLioPreferences preferences) {
        this.eventBus = eventBus;
        this.preferences = preferences;
    }

	@Override
	public final void onReceive(Context context, Intent intent) {

		if(intent.getAction() == null){
			return;
		}

		// A duration of -1 disables the delayed event. The value is in seconds, so 30 schedules
		// the task after 30000 ms.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && preferences.networkSleepDuration() != -1) {
			didTriggerEventScreenOff = false;
			sleepTimer = new Timer();
			sleepTimer.schedule(new TimerTask() {
				@Override public void run() {
					synchronized (ScreenStatusReceiver.this) {
						// Screen-on may have cancelled the timer after this task began; the null
						// check under the same lock stops a late post.
						if (sleepTimer == null) {
							return;
						}
						OnScreenOffEvent event = new OnScreenOffEvent();
						eventBus.post(event);
						didTriggerEventScreenOff = true;
					}
					LOGGER.warn("ScreenStatusReceiver - OnScreenOff Event fired after {} seconds", preferences.networkSleepDuration());
				}
			}, preferences.networkSleepDuration() * 1000);

            LOGGER.debug("ScreenStatusReceiver - CountdownTimer started - finishes after {} seconds", preferences.networkSleepDuration());

			return;
		}

		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			synchronized (this) {
			if (sleepTimer != null) {
				sleepTimer.cancel();
				sleepTimer = null;
			}
			LOGGER.debug("ScreenStatusReceiver - CountdownTimer cancelled");

			if(didTriggerEventScreenOff) {
                OnScreenOnEvent event = new OnScreenOnEvent();
                eventBus.post(event);
            }
			}
		}
	}
}
