package swing.ourtime;

import android.app.Activity;

public class PictureActivity extends Activity {
}
