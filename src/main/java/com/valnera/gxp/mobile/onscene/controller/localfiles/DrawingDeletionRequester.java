package com.valnera.gxp.mobile.onscene.controller.localfiles;

/**
 * Provides services for drawing deletion.
 */
public interface DrawingDeletionRequester {
    /** Go ahead and delete the drawing. */
    void deleteDrawing();

    /** Put up a confirmation dialog for drawing deletion request. */
    void confirmDrawingDeletionRequest();
}
