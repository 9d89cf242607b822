package swing.ourtime;

import android.app.Activity;

public class Register2Activity extends Activity {
}
