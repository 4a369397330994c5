/*
 * Public-field holder for the data of a new ticket: user, subject, message, device info,
 * attachments, request type and language.
 */
package ru.meldato.experiment.ie1.zendeskIntegration;

@SuppressWarnings("unused")
public class ZendeskTicketCreationDataVO {
    public boolean testTag;
    public String userTag;
    public String userId;
    public String subject;
    public String message;
    public String deviceInfo;
    public String[] attachments;
    public String requestType;
    public String lang;
}
