/*
 * Holds one rating history entry and converts its event type between the server's text codes and
 * localized labels. parseEventType maps a code to the enum, and eventTypeStr maps the stored enum
 * value to a string resource for display.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;

class RatingHistoryInfo {
    /**
     * Each constant but undef has the same name as the code parseEventType accepts for it; undef
     * stands for any code that is not recognised.
     */
    enum EventType {undef, intensity_add, intensity_take, branded_car, licensed_car, review, long_landing,
                    late_order, refuse_order, refuse_defer_order, driver_late, defer_driver_late,
                    time_factor, autotake, user_defined};

    long id;            //идентификатор
    String date;        //время события
    EventType eventType;//тип события
    int points;         //сколько баллов действия было зачтено в рейтинг
    String comment;     //описание действия
    String order_id;    //с каким заказом связано действие
    /**
     * Filled and read outside this class; nothing here uses it.
     */
    String expireDate;

    /**
     * Matching is exact and case-sensitive, so "Review" or an empty string gives undef. A null s
     * makes the String switch throw NullPointerException.
     */
    static EventType parseEventType(String s) {
        switch (s) {
            case "intensity_add":
                return EventType.intensity_add;
            case "intensity_take":
                return EventType.intensity_take;
            case "branded_car":
                return EventType.branded_car;
            case "licensed_car":
                return EventType.licensed_car;
            case "review":
                return EventType.review;
            case "long_landing":
                return EventType.long_landing;
            case "late_order":
                return EventType.late_order;
            case "refuse_order":
                return EventType.refuse_order;
            case "refuse_defer_order":
                return EventType.refuse_defer_order;
            case "driver_late":
                return EventType.driver_late;
            case "defer_driver_late":
                return EventType.defer_driver_late;
            case "time_factor":
                return EventType.time_factor;
            case "autotake":
                return EventType.autotake;
            case "user_defined":
                return EventType.user_defined;
            default:
                return EventType.undef;
        }
    }

    /**
     * eventType must be set first, because a null value makes the enum switch throw
     * NullPointerException. Each constant has its own resource, including undef, which has a label
     * of its own.
     */
    String eventTypeStr(Context ctx) {
        switch (eventType) {
            case undef:
                return ctx.getString(R.string.rating_event_undef);
            case intensity_add:
                return ctx.getString(R.string.rating_event_intensity_add);
            case intensity_take:
                return ctx.getString(R.string.rating_event_intensity_take);
            case branded_car:
                return ctx.getString(R.string.rating_event_branded_car);
            case licensed_car:
                return ctx.getString(R.string.rating_event_licensed_car);
            case review:
                return ctx.getString(R.string.rating_event_review);
            case long_landing:
                return ctx.getString(R.string.rating_event_long_landing);
            case late_order:
                return ctx.getString(R.string.rating_event_late_order);
            case refuse_order:
                return ctx.getString(R.string.rating_event_refuse_order);
            case refuse_defer_order:
                return ctx.getString(R.string.rating_event_refuse_defer_order);
            case driver_late:
                return ctx.getString(R.string.rating_event_driver_late);
            case defer_driver_late:
                return ctx.getString(R.string.rating_event_defer_driver_lat);
            case time_factor:
                return ctx.getString(R.string.rating_event_time_factor);
            case autotake:
                return ctx.getString(R.string.rating_event_autotake);
            case user_defined:
                return ctx.getString(R.string.rating_event_user_defined);
            // Returns an empty string only for a constant that has no case here.
            default:
                return "";
        }
    }
}
