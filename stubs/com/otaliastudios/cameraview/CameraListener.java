// Stand-in (stubs/): device stand-in for the camera; told about captured pictures.
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {
    }
}
