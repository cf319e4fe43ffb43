// Stand-in for the TextFieldBoxes library's ExtendedEditText, which Maven Central does not serve:
// a plain EditText with the constructor that layout inflation calls.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The library's prefix and suffix text attributes have no effect in this stub.
 */
public class ExtendedEditText extends EditText {
    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
