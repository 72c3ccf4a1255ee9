/*
 * A plain settings holder for one unit: tariffs, fines, bonuses, per-driver order limits, queue
 * radii, currency and the list of city contours. The constructor fills the fields with defaults
 * and takes only id and title from its arguments; toString returns the title.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

public class TAUnit {

	public ArrayList<Tarif> tarifs;
	public float free_waiting;
	float driver_fine;
	int rating_driver_fine;
	float autotake_bonus;
	int autotake_rating_bonus, autotake_rating_distance, autotake_bonus_distance;
	int secs_close_order_dialog;
	int bordur_tarif_editable;
	int driver2client_callback;
	public String boarding_time_variants;
	String default_city;	
	int say_summ;
	int driver_confirmations;

	/**
	 * TAGeometry contours; the list starts empty.
	 */
	ArrayList<TAGeometry> city_geometry;
	public int busy_btn;
    CarOptionsList car_options;
    public String currency;
    int tz_offset;
    public int max_current_orders_per_driver;
    public int max_deferred_orders_per_driver;
	int deny_arriving_without_location;
	int deny_arriving_without_location_radius;
	int min_trip_duration;
	boolean bordur_accounting;

    public String title;
	public long id;

	long queues_stops_list_id;
	public float queue_radius1;
	public float queue_radius2;


	public TAUnit(long id, String title) {
		super();
		this.tarifs = new ArrayList<Tarif>();
		this.free_waiting = 0;
		this.driver_fine = 0;
		this.rating_driver_fine = 0;
		this.autotake_bonus = 0;
		this.autotake_rating_bonus = 0;
		this.autotake_rating_distance = 0;
		this.autotake_bonus_distance = 0;
		this.secs_close_order_dialog = 0;
		this.bordur_tarif_editable = 0;
		this.driver2client_callback = 0;
		this.boarding_time_variants = "";
		this.default_city = "";
		// These defaults are not zero: say_summ and driver_confirmations start at 1, both
		// per-driver order limits start at 1, and currency starts at "RUR". The other numbers
		// start at 0, flags at false and strings empty.
		this.say_summ = 1;
		this.driver_confirmations = 1;
		this.city_geometry = new ArrayList<TAGeometry>();
		this.busy_btn = 0;
		this.car_options = new CarOptionsList();
		this.currency = "RUR";
		this.tz_offset = 0;
		this.max_current_orders_per_driver = 1;
		this.max_deferred_orders_per_driver = 1;
		this.queue_radius1 = 0;
		this.queue_radius2 = 0;
		this.deny_arriving_without_location = 0;
		this.deny_arriving_without_location_radius = 0;
		this.min_trip_duration = 0;
		this.bordur_accounting = false;
		this.queues_stops_list_id = 0;

		this.id = id;
		this.title = title;
	}

	public String toString() {
		return title;
	}
}
