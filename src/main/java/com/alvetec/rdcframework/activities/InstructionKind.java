/*
 * Names the three instruction screens: check front, check back and the preview.
 */
package com.alvetec.rdcframework.activities;

/**
 * Which instructions CameraInstructionActivity shows.
 */
public enum InstructionKind {
    FRONT, BACK, PREVIEW
}
