// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenuisdk.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AdyenEditText extends EditText {
    public AdyenEditText(Context context) {
        super(context);
    }

    public AdyenEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdyenEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
