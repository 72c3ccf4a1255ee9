package ru.talmefen.tadriver.nonmarket;

/**
 * One taximeter row: a value (count, distance, time in seconds or base price) that is
 * multiplied by pricePerUnit in measure. Title rows and counts of 0 show no value.
 */
class TaximeterRowData {
    enum Type {
        title,
        quantity,
        distance,
        price,
        time,
        waiting_time
    }

    final String title;
    final String measure;
    final String pricePerUnit;
    final Integer customColor;
    private final Type type;
    private int quantity;
    private long time;
    private long payedValue;
    private TDecimal distance = new TDecimal(0, 0);
    private TDecimal price = new TDecimal(0, 0);

    /**
     * value is the count of a quantity row and the seconds of a time row.
     */
    TaximeterRowData(String title, String measure, Type type, String pricePerUnit, long value, Integer customColor) {
        this(title, measure, type, pricePerUnit, customColor);
        if (type == Type.quantity) {
            quantity = (int) value;
        } else {
            time = value;
        }
    }

    /**
     * value is the distance of a distance row and the base price of a price row.
     */
    TaximeterRowData(String title, String measure, Type type, String pricePerUnit, TDecimal value, Integer customColor) {
        this(title, measure, type, pricePerUnit, customColor);
        if (type == Type.price) {
            price = value;
        } else {
            distance = value;
        }
    }

    private TaximeterRowData(String title, String measure, Type type, String pricePerUnit, Integer customColor) {
        this.title = title;
        this.measure = measure;
        this.type = type;
        this.pricePerUnit = pricePerUnit;
        this.customColor = customColor;
    }

    Type getType() {
        return type;
    }

    boolean mustShowValue() {
        return type != Type.title && !(type == Type.quantity && quantity == 0);
    }

    String getValueString() {
        switch (type) {
            case quantity:
                return String.valueOf(quantity);
            case distance:
                return distance.toString(true);
            case price:
                return price.toString(true);
            case time:
            case waiting_time:
                return Order.timeToStr(time);
            default:
                return "";
        }
    }

    String getPayedTimeValueString() {
        return Order.timeToStr(payedValue);
    }

    long getPayedValue() {
        return payedValue;
    }

    void setPayedValue(long payedValue) {
        this.payedValue = payedValue;
    }

    long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }

    int getQuantity() {
        return quantity;
    }

    void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    TDecimal getDistance() {
        return distance;
    }

    void setDistance(TDecimal distance) {
        this.distance = distance;
    }

    /**
     * The base price the percent of a price row applies to.
     */
    TDecimal getPrice(boolean base) {
        return price;
    }

    void setPrice(TDecimal price) {
        this.price = price;
    }
}
