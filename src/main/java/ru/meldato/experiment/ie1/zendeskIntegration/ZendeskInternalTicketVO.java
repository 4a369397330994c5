/*
 * Mutable holder for one ticket's summary fields, all public and unchecked; instances sort by
 * lastUpdate, earliest first.
 */
package ru.meldato.experiment.ie1.zendeskIntegration;

import java.util.Date;

public class ZendeskInternalTicketVO implements Comparable<ZendeskInternalTicketVO> {
    public String ticketId;
    public Date lastUpdate;
    public String lastCommentDate;
    public String lastCommentTime;
    public String ticketTitle;
    public String ticketStatus;
    public int commentCount;
    public String lastSupportUsername;
    public String lastCommentText;

    @Override
    public int compareTo(ZendeskInternalTicketVO zendeskInternalTicketVO) {
        // Both tickets need a non-null lastUpdate, or Date.compareTo throws NullPointerException.
        return lastUpdate.compareTo(zendeskInternalTicketVO.lastUpdate);
    }
}
