package model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One entry of the local notification inbox; Gson stores it in the "notificationQueue" preference.
 * date is a "yyyy-MM-dd HH:mm:ss" stamp.
 */
@Data
@AllArgsConstructor
public class NotificationMessage implements Serializable {
    private String id;
    private String text;
    private String date;
}
