/*
 * Writes each deposit-screen event to the Android log as an info entry, with the enum constant's
 * name as the message, so events can be read back with the RDCAnalytics tag.
 */
package analytics;

import android.util.Log;

/**
 * Records what the member does in the deposit screens; the events go to the log.
 */
public class Analytics {
    public enum AnalyticsEvent {
        selectAccount, takePhotos, takePhotosFront, takePhotosBack, takePhotosAccept, takePhotosDelete, takePhotosCancel,
        deleteItem, viewItemErrors, viewHistory, viewHistoryItem, deleteHistoryItem, deleteUndoHistoryItem, submitDeposit,
        submitDepositCancel, viewTerms, viewTermsAccept, viewTermsDecline, setCameraModeAutomatic, setCameraModeManual,
        setCameraFlashAuto, setCameraFlashOn, setCameraFlashOff, viewCameraInstructionFront, viewCameraInstructionBack,
        viewCameraPreview, setFrontInstructionDoNotShowOn, setFrontInstructionDoNotShowOff, setBackInstructionDoNotShowOn,
        setBackInstructionDoNotShowOff
    }

    /**
     * Log.i takes the tag and the message, so the enum constant's name is the only text recorded
     * for each event.
     */
    public static void log(AnalyticsEvent event) {
        Log.i("RDCAnalytics", event.name());
    }
}
