package co.lanvolor.uberplugin.qr.view;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
public class ViewfinderView extends View {
	public ViewfinderView(Context c, AttributeSet a) { super(c, a); }
	public void drawViewfinder() {}
}
