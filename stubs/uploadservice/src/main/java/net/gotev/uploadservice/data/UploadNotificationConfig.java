/*
 * Stand-in for net.gotev uploadservice's UploadNotificationConfig (uploadservice 4.x is not served
 * here): the notifications of one upload, one config per state.
 */
package net.gotev.uploadservice.data;

public final class UploadNotificationConfig {

	private final String notificationChannelId;
	private final boolean isRingToneEnabled;
	private final UploadNotificationStatusConfig progress;
	private final UploadNotificationStatusConfig success;
	private final UploadNotificationStatusConfig error;
	private final UploadNotificationStatusConfig cancelled;

	public UploadNotificationConfig(String notificationChannelId, boolean isRingToneEnabled,
			UploadNotificationStatusConfig progress, UploadNotificationStatusConfig success,
			UploadNotificationStatusConfig error, UploadNotificationStatusConfig cancelled) {
		this.notificationChannelId = notificationChannelId;
		this.isRingToneEnabled = isRingToneEnabled;
		this.progress = progress;
		this.success = success;
		this.error = error;
		this.cancelled = cancelled;
	}

	public String getNotificationChannelId() {
		return notificationChannelId;
	}

	public boolean isRingToneEnabled() {
		return isRingToneEnabled;
	}

	public UploadNotificationStatusConfig getProgress() {
		return progress;
	}

	public UploadNotificationStatusConfig getSuccess() {
		return success;
	}

	public UploadNotificationStatusConfig getError() {
		return error;
	}

	public UploadNotificationStatusConfig getCancelled() {
		return cancelled;
	}
}
