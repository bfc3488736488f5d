/*
 * Base for actions whose target is a telephone number: it fixes the profile label and uses the
 * contacts phone-row MIME type, "vnd.android.cursor.item/phone_v2". PhoneCallAction and SmsAction
 * extend it and add their own intents.
 */
package it.syvelio.android.veer.model.action;

import android.content.Context;
import android.provider.ContactsContract;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.dependency.TargetValidityDependency;

import java.util.List;

public abstract class PhoneTargetAction extends ShareAction {
    public PhoneTargetAction(Context context) {
        super(context);
    }

    @Override
    public int getProfileLabelRes() {
        return R.string.label_target_a_telephone;
    }

    @Override
    public String getMimeType() {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public List<TargetValidityDependency> getCallbacks() {
        // No target-validity callbacks; null is returned rather than an empty list.
        return null;
    }
}
