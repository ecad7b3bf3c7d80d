package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

/**
 * Appointment request: the device location request (protocol 307) sending the imei, the
 * appointment time and the city code, under the name used where business.DeviceLocationRequest
 * is already imported.
 */
public class AppointmentRequest extends DeviceLocationRequest {

    public AppointmentRequest(Context context, String imei, String time, String cityCode) {
        super(context, imei, time, cityCode);
    }
}
