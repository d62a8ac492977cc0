package kotlin.streams.jdk8

import net.gotev.uploadservice.UploadService

/**
 * Helper that stops the foreground state of an [UploadService] using the given flags.
 */
object StopForegroundHelper {

    /**
     * Lets Java callers invoke this as a plain static method.
     */
    @JvmStatic
    fun stopForeground(service: UploadService, flags: Int) {
        service.stopForeground(flags)
    }
}
