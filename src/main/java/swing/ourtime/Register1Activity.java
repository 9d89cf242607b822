package swing.ourtime;

import android.app.Activity;

public class Register1Activity extends Activity {
}
