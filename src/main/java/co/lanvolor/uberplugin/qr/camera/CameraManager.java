package co.lanvolor.uberplugin.qr.camera;
import android.content.Context;
import android.view.SurfaceHolder;
import java.io.IOException;
public class CameraManager {
	static CameraManager m = new CameraManager();
	public static void init(Context c) {}
	public static CameraManager get() { return m; }
	public void openDriver(SurfaceHolder h, boolean f, int r) throws IOException {}
	public void closeDriver() {}
}
