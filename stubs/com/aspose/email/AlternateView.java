/* Stand-in for Aspose.Email's com.aspose.email.AlternateView (commercial library, not on Maven
 * Central): another rendering of a message body, such as a text/calendar meeting request. */
package com.aspose.email;

public class AlternateView {

    private final String content;
    private final String mediaType;
    /** The appointment this view was made from, when it was made by Appointment. */
    final Appointment appointment;

    AlternateView(String content, String mediaType, Appointment appointment) {
        this.content = content;
        this.mediaType = mediaType;
        this.appointment = appointment;
    }

    String getContent() {
        return content;
    }

    String getMediaType() {
        return mediaType;
    }
}
