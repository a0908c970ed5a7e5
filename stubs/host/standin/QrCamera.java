package standin;
public class QrCamera { public static void addCameras() {} }
