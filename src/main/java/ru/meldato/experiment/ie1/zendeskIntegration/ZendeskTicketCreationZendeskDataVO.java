/*
 * Holds five long ids for a ticket form and its fields; unset ones stay zero.
 */
package ru.meldato.experiment.ie1.zendeskIntegration;

public class ZendeskTicketCreationZendeskDataVO {
    public long ticketFormId;
    public long priorityFieldId;

    public long userTagIdFieldId;
    public long userIdFieldId;
    public long deviceInfoFieldId;
}
