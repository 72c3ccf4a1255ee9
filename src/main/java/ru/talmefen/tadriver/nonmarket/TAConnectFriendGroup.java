package ru.talmefen.tadriver.nonmarket;

/**
 * A variant of the invite-a-driver programme, listed by its title.
 */
class TAConnectFriendGroup {
    long id;
    String title = "";
    String unique_id = "";
    float partner_driver_profit;
    float new_driver_bonus;
    int new_driver_orders_count;
    String currencyStr = "";

    @Override
    public String toString() {
        return title;
    }
}
