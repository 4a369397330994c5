/*
 * Plain holder for a comment's text, attachment strings and target ticket id.
 */
package ru.meldato.experiment.ie1.zendeskIntegration;

public class ZendeskTicketCommentCreationDataVO {
    public String commentText;
    public String[] attachments;
    public String ticketId;
}
