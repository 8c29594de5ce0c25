/*
 * Maps bridge type ids to drawable resources, giving ids 17 and 16 their own icons and passing any
 * other id to the parent application.
 */
package su.quavovo.android.quavovo;

import com.norverex.android.NorverexApplication;

public class QuavoVoApplication extends NorverexApplication {
    @Override
    public int getBridgeResId(int bridgeTypeId) {
        int resId = -1;
        switch (bridgeTypeId) {
        case 17:
            resId = R.drawable.service_vkontakte;
            break;
        case 16:
            resId = R.drawable.service_odnoklassniki;
            break;
        default:
            resId = super.getBridgeResId(bridgeTypeId);
        }
        return resId;
    }
}
