/*
 * Builds the password-recovery URL from a configurable format template with the device id
 * substituted for its first argument.
 */
package com.selsaria.viewerplus.application.settings.user;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class ZEDITRecoverPasswordFragment extends VPRecoverPasswordFragment {

    @Override
    protected String buildRecoverPasswordUrl() {
        String url = VPApplication.getInstance().getVPConfiguration().getStringForKey("recoverPassword.url",
                "http://www.kiosk-portal.example/KIOSK/password_dimenticata.php?device_id=%1$s");
        String device_id = VPUtilities.getAndroidDeviceId();
        // The device id fills the %1$s placeholder; a configured template without it ignores the
        // id.
        return String.format(url, device_id);
    }
}
