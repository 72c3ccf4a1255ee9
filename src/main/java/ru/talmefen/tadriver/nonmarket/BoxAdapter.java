/*
 * Shows a driver's list of taxi orders in a RecyclerView. Each row shows the order's status,
 * countdown, distance, price and extras. The caller pushes the full order list through
 * setOrdersList, which files it under the current filter and then, after a 200 ms debounce on the
 * Handler, moves it into the displayed list with per-item insert and remove notifications.
 * sortList keeps the displayed list in DistanceComparator order and reschedules itself each second
 * while any order's countdown is running. Tapping a row runs chooseOrder, which either reserves
 * the order and opens the arrival-time dialog or reports the order through Callbacks.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps three lists. currentOrdersAll is every order from the caller, currentOrders is what the
 * RecyclerView shows, and newOrdersPending is the filtered list waiting to be applied by the
 * debounced task.
 */
public class BoxAdapter extends RecyclerView.Adapter<BoxAdapter.ViewHolder>
{
	/**
	 * Filter tabs. An order is MINE when its status is positive and not deferred, or deferred and
	 * already taken by the driver. Otherwise it is DEFERRED when order_time is set. Otherwise it
	 * is NEW, and ZONE is that NEW group narrowed to one stop zone.
	 */
	enum OrdersFilterMode {
		ALL,
		MINE,
		NEW,
		DEFERRED,
		ZONE
	}

	private OrdersFilterMode filterMode = OrdersFilterMode.ALL;
	/**
	 * Only read in ZONE mode, where it is matched against each order's create_stop_zone_id.
	 */
	private long filterStopId = -1;



	/**
	 * updateCounts fills this with counts for NEW, DEFERRED and MINE only; ALL and ZONE never get
	 * an entry.
	 */
	private final HashMap<OrdersFilterMode, Integer> filteredCounts = new HashMap<>();

	private final Context ctx;
	private final LayoutInflater lInflater;
	private volatile ArrayList<Order> currentOrdersAll;
	private volatile ArrayList<Order> currentOrders;
	private volatile ArrayList<Order> newOrdersPending;
	/**
	 * True from the moment setOrdersList posts its debounced task until that task finishes. It
	 * stops sortList and recalcDistances from reordering currentOrders while a batch is pending.
	 */
	private boolean isChangesPending = false;
	private final LinearLayout.LayoutParams addressesLayoutParams;

	private final MainMaterialActivity act;
	private final FragmentManager fm;
	private final Callbacks callbacks;

	Order selected_order;
	long selected_order_id;

	/**
	 * Created in the constructor, so the debounced update and the one-second resort run on the
	 * thread that built the adapter.
	 */
	private final Handler handler;
	private AlertDialog alert;

	/**
	 * Rebuilds the displayed list at once, skipping the debounce, and redraws every row. After
	 * this, currentOrders and newOrdersPending are the same list object.
	 */
	void setFilterMode(OrdersFilterMode filterMode, long filterStopId)
	{
		if (filterMode == this.filterMode && filterStopId == this.filterStopId)
			return;

		this.filterMode = filterMode;
		this.filterStopId = filterStopId;
		currentOrders = getOrdersFiltered(currentOrdersAll, this.filterMode, this.filterStopId);
		newOrdersPending = currentOrders;
		notifyDataSetChanged();
	}

	OrdersFilterMode getFilterMode()
	{
		return filterMode;
	}

	/**
	 * Compares by identity, not by id, and rebinds every position that holds this exact object.
	 */
	public void orderChanged(Order order)
	{
		for (int i = 0; i < currentOrders.size(); i++)
		{
			if (order == currentOrders.get(i)) {
				notifyItemChanged(i);
			}
		}
	}

	/**
	 * Swaps the clone into each displayed position that holds the original object.
	 * currentOrdersAll is not touched here.
	 */
	public void replaceItem(Order order, Order clone)
	{
		for (int i = 0; i < currentOrders.size(); i++)
		{
			if (order == currentOrders.get(i)) {
				currentOrders.set(i, clone);
				notifyItemChanged(i);
			}
		}
	}

	/**
	 * Returns the latest filtered list, which may not be on screen yet if a debounced update is
	 * still pending.
	 */
	ArrayList<Order> getCurrentOrders() {
		return newOrdersPending;
	}

	HashMap<OrdersFilterMode, Integer> getFilteredCounts()
	{
		return filteredCounts;
	}

	/**
	 * Always returns a new list. In ALL mode it is a plain copy; every other mode uses the same
	 * three-way split that updateCounts uses.
	 */
	private static ArrayList<Order> getOrdersFiltered(ArrayList<Order> sourceOrders, OrdersFilterMode filterMode, long filterStopId)
	{
		ArrayList<Order> result = new ArrayList<>();
		if (filterMode == OrdersFilterMode.ALL) {
			result.addAll(sourceOrders);
		}
		else {
			for (Order o: sourceOrders) {
				if (o.status > 0 && o.status != CommonFunctions.STATUS_DEFERRED || o.status == CommonFunctions.STATUS_DEFERRED && o.driver_receive_time != 0) {
					if (filterMode == OrdersFilterMode.MINE) {
						result.add(o);
					}
				} else {
					if (o.order_time != 0) {
						if (filterMode == OrdersFilterMode.DEFERRED) {
							result.add(o);
						}
					}
					else {
						if (filterMode == OrdersFilterMode.NEW) {
							result.add(o);
						} else if (filterMode == OrdersFilterMode.ZONE) {
							if (o.create_stop_zone_id == filterStopId) {
								result.add(o);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Counts over the unfiltered list, so the tab badges do not depend on the active filter.
	 */
	private void updateCounts()
	{
		int curCount = 0;
		int deferredCount = 0;
		int myCount = 0;
		for (Order o : currentOrdersAll) {
			if (o.status > 0 && o.status != CommonFunctions.STATUS_DEFERRED || o.status == CommonFunctions.STATUS_DEFERRED && o.driver_receive_time != 0) {
				myCount++;
			} else {
				if (o.order_time != 0) {
					deferredCount++;
				} else {
					curCount++;
				}
			}
		}

		filteredCounts.put(OrdersFilterMode.NEW, curCount);
		filteredCounts.put(OrdersFilterMode.DEFERRED, deferredCount);
		filteredCounts.put(OrdersFilterMode.MINE, myCount);
	}

	/**
	 * Stores the caller's list without copying it. The filtered result and the counts update at
	 * once, but the screen changes only in the posted task. Calls within 200 ms of a pending task
	 * only replace newOrdersPending, and that task reads the newest value when it runs.
	 */
	void setOrdersList(ArrayList<Order> orders)
	{
		currentOrdersAll = orders;

		newOrdersPending = getOrdersFiltered(currentOrdersAll, this.filterMode, this.filterStopId);
		updateCounts();

		if (isChangesPending) return;
		isChangesPending = true;
		handler.postDelayed(() -> {
			ArrayList<Order> newOrdersList = new ArrayList<>();
			// Begins with every current index marked for removal. Each order that also appears in
			// the new list clears its mark.
			ArrayList<Integer> oldOrdersToRemove = new ArrayList<>(currentOrders.size());
			for (int i=0; i<currentOrders.size(); i++)
				oldOrdersToRemove.add(i);

			for (Order nOrder : newOrdersPending) {
				// отмечаем те ордера, которые остаются
				boolean isOldOrderExists = false;

				for (Integer i=0; i<currentOrders.size(); i++) {
					if (currentOrders.get(i) == nOrder) {
						isOldOrderExists = true;
						// i is an Integer, so this calls remove(Object) and drops the value i from
						// the list, not the element at position i. For example, with marks [0,1,2]
						// and a match at i=1, the list becomes [0,2].
						oldOrdersToRemove.remove(i);
						break;
					}
				}

				// если не найден в старом наборе, добавляем в список добавления
				if (!isOldOrderExists) {
					newOrdersList.add(nOrder);
				}
			}

			// удаляем лишние
			for (int i=oldOrdersToRemove.size()-1; i>=0; i--) {
				int orderIdToRemove = oldOrdersToRemove.get(i);
				if (orderIdToRemove < currentOrders.size()) {
					currentOrders.remove(orderIdToRemove);
					notifyItemRemoved(orderIdToRemove);
				}
			}

			// вставляем новые
			for (Order nOrder : newOrdersList) {
				int idx = currentOrders.size();
				for (int i = 0; i < currentOrders.size(); i++) {
					if (distanceComparator.compare(nOrder, currentOrders.get(i)) < 0) {
						idx = i;
						break;
					}
				}

				currentOrders.add(idx, nOrder);
				notifyItemInserted(idx);
			}

			isChangesPending = false;
			// Clears the flag before sorting because sortList's one-second reschedule checks it.
			sortList();
		}, 200);
	}

	/**
	 * Returns null for positions past the end; onBindViewHolder uses that to trigger a full
	 * resort.
	 */
	private Object getItem(int position) {
		return ((position<currentOrders.size())?currentOrders.get(position):null);
	}

	BoxAdapter(MainMaterialActivity act, FragmentManager fm, ArrayList<Order> orders, Callbacks callbacks) {
		this.act = act;
		this.fm = fm;
		ctx = act.getApplicationContext();
		// Copies the caller's list so later changes to that list do not reach the adapter until
		// setOrdersList is called.
		currentOrdersAll = new ArrayList<>(orders.size());
		currentOrdersAll.addAll(orders);
		currentOrders = getOrdersFiltered(currentOrdersAll, this.filterMode, this.filterStopId);
		newOrdersPending = currentOrders;
		updateCounts();

		this.callbacks = callbacks;

		lInflater = LayoutInflater.from(act);
		addressesLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		handler = new Handler();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = lInflater.inflate(R.layout.order_row, parent, false);
		// The holder picks day or night text colours once, from the scheme active when it is
		// created.
		return new ViewHolder(view, act.selected_schema);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		Order o = getOrder(position);
		Order currentOrder = act.getCurrentOrder();

		holder.llAddresses.removeAllViews();
		if (o != null)
		{
			boolean blocked = false;
			for (Address a : o.addresses) {
				if (a.need_correction == 1) {
					blocked = true;
					break;
				}
			}

			// Times are in seconds. For example, driver_time 90 with receive_time 30 s ago leaves
			// 60, which is shown; after 90 s the value is 0 or less and the countdown is hidden.
			long timeNow = (new Date().getTime()) / 1000;
			long orderTimePassed = timeNow - o.receive_time;
			long driverTimeLeft = o.driver_time - orderTimePassed;

			holder.anim.clearAnimation();
			// distance_changed is set by sortList and elsewhere. It makes the overlay flash from 0
			// to 0.5 alpha over 500 ms and then hide, and the flag is cleared so the next bind
			// does not flash again unless it is set again.
			if (o.distance_changed) {
				Animation a = new AlphaAnimation(0.00f, 0.50f);
				a.setDuration(500);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						holder.anim.setAlpha(0f);
					}
				});

				holder.anim.setAlpha(0.5f);
				holder.anim.startAnimation(a);
			} else {
				holder.anim.setAlpha(0f);
			}
			o.distance_changed = false;

			holder.driverTimeText.setText(String.format(Locale.getDefault(), "%d", driverTimeLeft));

			// The quick-accept button offers default_btn minutes. It is hidden for the order the
			// driver is already serving. A reserved order only shows a toast; otherwise the tap
			// records the id and confirms with those minutes.
			if (o.default_btn != 0  && (currentOrder == null || o.id != currentOrder.id)) {
				String defaultBtnString = o.default_btn + ctx.getResources().getString(R.string.min);
				holder.default_btn.setText(defaultBtnString);
				holder.default_btn.setOnClickListener(view -> {
					if (o.reserved == 1) {
						Context ctx = act.getApplicationContext();
						if (ctx != null) {
							Toast.makeText(ctx, ctx.getResources().getString(R.string.reserved_str), Toast.LENGTH_LONG).show();
						}
					}
					else {
						selected_order_id = o.id;
						if (callbacks != null) {
							callbacks.onConfirmOrder(o, o.default_btn, false);
						}
					}
				});
				holder.default_btn.setVisibility(View.VISIBLE);
			} else {
				holder.default_btn.setVisibility(View.GONE);
			}


			// Если этот забранный, или подтверждается текущий для подачи
			if (currentOrder != null && o.id == currentOrder.id)
			{
				holder.orderIcon.setImageResource(R.drawable.ic_check_24dp);
				holder.statusIndicator.setBackgroundColor(0xFF8EB582);
				holder.orderIcon.setVisibility(View.VISIBLE);
				holder.driverTimeText.setVisibility(View.GONE);
			}
			// Если этот в ожидании или выполняется
			else if ((o.status > 0 && o.status != CommonFunctions.STATUS_DEFERRED) || (o.status == CommonFunctions.STATUS_DEFERRED && o.driver_receive_time != 0))
			{
				holder.orderIcon.setImageResource(R.drawable.ic_hourglass_full_18dp);
				holder.statusIndicator.setBackgroundColor(0xFFDCA62F);
				holder.orderIcon.setVisibility(View.VISIBLE);
				holder.driverTimeText.setVisibility(View.GONE);
			}
			// Если заказ не в ожидании и не текущий
			else
			{
				// Если это не выполняемый текущим водителем, а просто в списке
				holder.statusIndicator.setBackgroundColor(0x00);

				if (o.reserved == 1) {
					holder.orderIcon.setImageResource(R.drawable.ic_block_black_18dp);
					holder.orderIcon.setVisibility(View.VISIBLE);
				} else {
					holder.orderIcon.setVisibility(View.GONE);
				}

				if (o.driver_time > 0 && driverTimeLeft > 0) {
					holder.driverTimeText.setVisibility(View.VISIBLE);
				} else {
					holder.driverTimeText.setVisibility(View.GONE);
				}
			}

			// Если заказ в списке ожидающих подтверждения или в ожидании
			if (o.status == CommonFunctions.STATUS_NEW || (o.status == CommonFunctions.STATUS_DEFERRED && o.driver_receive_time == 0)) {
				if (o.reserved == 1) {
					holder.orderIcon.setImageResource(R.drawable.ic_block_black_18dp);
					holder.orderIcon.setVisibility(View.VISIBLE);
				} else {
					holder.orderIcon.setVisibility(View.GONE);
				}

				if (o.driver_time > 0 && driverTimeLeft > 0) {
					holder.driverTimeText.setVisibility(View.VISIBLE);
				} else {
					holder.driverTimeText.setVisibility(View.GONE);
				}
			}

			// Background priority: auto-taken and not yet boarding, then offered by the operator,
			// then deferred and not taken; anything else is transparent. selected_schema 0 selects
			// the day drawables.
			if (o.isAutotake && o.status == CommonFunctions.STATUS_TAKEN && o.boarding_time == 0) {
				if (act.selected_schema == 0) {
					holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_autotake_day);
				}
				else {
					holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_autotake_night);
				}
			}
			else if (o.offeredByOperator) {
				if (act.selected_schema == 0) {
					holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_offered_day);
				} else {
					holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_offered_night);
				}
			}
			else if (o.order_time > 0 ) {
				if (o.driver_receive_time == 0) {
					if (act.selected_schema == 0) {
						holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_deferred_day);
					}
					else {
						holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_deferred_night);
					}
				}
				else {
					holder.parent.setBackgroundColor(0x00);
				}
			} else {
				holder.parent.setBackgroundColor(0x00);
			}

			final int colorOrderPending = 0xFFDCA62F;

			// A deferred order the driver has taken but not confirmed gets the amber pending
			// colour. An untaken one uses the theme's deferredBackground attribute.
			if (o.order_time > 0) {
				holder.deferredTimeText.setText(CommonFunctions.getOrderTimeStr(o.order_time, o.getTimeZoneOffset(), ctx.getResources().getConfiguration().locale));
				if (o.driver_receive_time != 0) { // взял но не подтвердил
					holder.deferredTimeText.setBackgroundColor(colorOrderPending);
				}
				else { // не взял
					TypedValue typedValue = new TypedValue();
					Resources.Theme theme = act.getTheme();
					theme.resolveAttribute(R.attr.deferredBackground, typedValue, true);
					holder.deferredTimeText.setBackgroundResource(typedValue.resourceId);
				}

				holder.deferredTimeText.setVisibility(View.VISIBLE);
			} else {
				holder.deferredTimeText.setVisibility(View.GONE);
			}

			// pickup_distance is shown in green only while under 30 s old;
			// pickup_distance_update_time is compared against milliseconds. Otherwise the
			// approximate distance_to_get is shown in amber. Both are divided by 1000 for the
			// format string, so 2500 is shown as 2.5.
			if (o.status < CommonFunctions.STATUS_IN_PROGRESS) {
				if (o.pickup_distance > 0 && System.currentTimeMillis() - o.pickup_distance_update_time < 30000) {
					holder.distanceToGet.setText(ctx.getString(R.string.order_distance, o.pickup_distance / 1000f));
					holder.distanceToGet.setTextColor(0xFF00AA00);
					holder.distanceToGet.setVisibility(View.VISIBLE);
				} else if (o.distance_to_get > 0) {
					holder.distanceToGet.setText(ctx.getString(R.string.order_distance_approx, o.distance_to_get / 1000f));
					holder.distanceToGet.setTextColor(0xFFDBA72C);
					holder.distanceToGet.setVisibility(View.VISIBLE);
				} else {
					holder.distanceToGet.setVisibility(View.GONE);
				}
			}
			else {
				holder.distanceToGet.setVisibility(View.GONE);
			}

			if (o.addresses.size() > 0) {
				CommonFunctions.generateAddressesList(o, act.selected_schema, holder.llAddresses, addressesLayoutParams, lInflater, null);
			}

			if (o.comment.isEmpty()) {
				holder.comment.setVisibility(View.GONE);
			} else {
				holder.comment.setText(o.comment);
				holder.comment.setVisibility(View.VISIBLE);
			}

			// Joins car option titles with ", " and then cuts the last two characters. For
			// example, "A, B, " becomes "A, B".
			StringBuilder opt_string = new StringBuilder();
			for (Map.Entry<Long, CarOption> carOption: o.carOptions.entrySet()) {
				opt_string.append(carOption.getValue().title).append(", ");
			}

			String optionsText = opt_string.toString();
			if (optionsText.length() > 2) {
				optionsText = optionsText.substring(0, optionsText.length()-2);
			}

			if (o.tarif.display_title == 1) {
				String tarif_title = o.tarif.title;
				if (o.carOptions.size() > 0) {
					tarif_title += ", ";
				}

				String tarifColor = act.selected_schema == 0 ? ctx.getResources().getString(R.string.cashlessLightColor) : ctx.getResources().getString(R.string.cashlessDarkColor);
				// Each label below is added at the front. The line therefore reads fine (on its
				// own line), late-order bonus, long-landing bonus, landing increase, rush
				// increase, cashless, tariff, and then car options.
				optionsText = "<span style='color: " + tarifColor + ";'>" + tarif_title + "</span>" + optionsText;
			}

			String cashlessColor;
			String ratingColor;

			if (act.selected_schema == 0) {
				cashlessColor = ctx.getResources().getString(R.string.cashlessLightColor);
				ratingColor = ctx.getResources().getString(R.string.ratingLightColor);
			}
			else {
				cashlessColor = ctx.getResources().getString(R.string.cashlessDarkColor);
				ratingColor = ctx.getResources().getString(R.string.ratingDarkColor);
			}

			if (o.max_cashless.isPositive()) {
				String cashlessLabel = ctx.getResources().getString(R.string.cashless_text);

				if (optionsText.length() > 0) {
					cashlessLabel += ", ";
				}

				optionsText = "<font color='" + cashlessColor + "'>" + cashlessLabel + "</font>" + optionsText;
			}
			if (!o.increase_rush_order.isZero()) {
				String rushOrderStr = ctx.getResources().getString(R.string.rush_order) + " +" + o.increase_rush_order.toString() + " "
						+ ctx.getResources().getString(CommonFunctions.getCurrencySymbolId(o.unit));

				optionsText = "<font color='" + cashlessColor + "'>" + rushOrderStr + "</font>" + ((optionsText.length() > 0)?", ":"")
						+ optionsText;


			}
			if (!o.adaptive_landing_increase.isZero()) {
				String landingStr = ctx.getResources().getString(R.string.landing) + " +" + o.adaptive_landing_increase.toString() + " "
						+ ctx.getResources().getString(CommonFunctions.getCurrencySymbolId(o.unit));

				optionsText = "<font color='" + cashlessColor + "'>" + landingStr + "</font>" + ((optionsText.length() > 0)?", ":"")
						+ optionsText;


			}
			if (o.long_land_points != 0) {
				String text = ctx.getString(R.string.bonus_long_landing, o.long_land_points);
				optionsText = "<font color='" + ratingColor + "'>" + text + "</font>" + ((optionsText.length() > 0)?", ":"")
						+ optionsText;
			}
			if (o.late_order_points != 0) {
				String text = ctx.getString(R.string.bonus_late_order, o.late_order_points);
				optionsText = "<font color='" + ratingColor + "'>" + text + "</font>" + ((optionsText.length() > 0)?", ":"")
						+ optionsText;
			}

			if (!o.give_fine.isZero()) {
				String fineStr = ctx.getResources().getString(R.string.give_fine_info, o.give_fine.toString(), ctx.getResources().getString(CommonFunctions.getCurrencySymbolId(o.unit)));
				String newLine = (optionsText.length() > 0) ? "<br/>" : "";
				optionsText = "<font color='red'>" + fineStr + "</font>" + newLine + optionsText;
			}

			// The string is built as HTML for the coloured spans. The deprecated single-argument
			// fromHtml is used, hence the warning suppression on this method.
			holder.optionsText.setText(Html.fromHtml(optionsText), TextView.BufferType.SPANNABLE);
			if (optionsText.length() == 0) {
				holder.optionsText.setVisibility(View.GONE);
			}
			else {
				holder.optionsText.setVisibility(View.VISIBLE);
			}

			// The fixed price includes the rush increase; for example, 300 plus 50 shows "350".
			// When there is no fixed price, pre_price plus the rush increase is shown with a
			// leading "~" to mark an estimate.
			if (!o.fix_price.isZero())	{
				holder.fixPriceText.setText(TDecimal.add(o.fix_price, o.increase_rush_order).toString() + " "
						+ ctx.getResources().getString(CommonFunctions.getCurrencySymbolId(o.unit)));

				holder.fixPriceText.setVisibility(View.VISIBLE);
			}
			else if ( !o.pre_price.isZero()) {
				holder.fixPriceText.setText("~" + TDecimal.add(o.pre_price, o.increase_rush_order).toString() + " "
						+ ctx.getResources().getString(CommonFunctions.getCurrencySymbolId(o.unit)));

				holder.fixPriceText.setVisibility(View.VISIBLE);
			}
			else {
				holder.fixPriceText.setVisibility(View.GONE);
			}

			// If any address has need_correction set to 1, the row shows the sound icon and hides
			// the quick-accept button, even if it was made visible above.
			if (blocked) {
				holder.soundImageView.setVisibility(View.VISIBLE);
				holder.default_btn.setVisibility(View.GONE);
			} else {
				holder.soundImageView.setVisibility(View.GONE);
			}

			// The tag carries the order id for clickListener, which reads it back as a long.
			holder.parent.setTag(o.id);
			holder.parent.setOnClickListener(clickListener);
		}
		else {
			holder.orderIcon.setVisibility(View.GONE);
			holder.fixPriceText.setText("");

			holder.default_btn.setVisibility(View.GONE);

			// Reached when the position is past the end of currentOrders. The whole list is
			// resorted and redrawn.
			sortList();
			notifyDataSetChanged();
		}
	}

	@Override
	public long getItemId(int position) {
		return currentOrders.get(position).id;
	}

	@Override
	public int getItemCount() {
		return currentOrders.size();
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Unboxes the Long id stored by onBindViewHolder.
			selected_order_id = (long)view.getTag();
			BoxAdapter.this.chooseOrder(selected_order_id);
		}
	};

	/**
	 * Reserves a new order or opens a taken one, based on per-unit limits. Any exception ends the
	 * attempt, and the list is resorted either way, except when the first-time demo dialog returns
	 * early.
	 */
	void chooseOrder(Long orderId) {
		try {
			selected_order = null;

			int cnt_current_orders = 0;
			int cnt_deferredorders = 0;

			// All the driver's orders are counted, not only those the filter shows.
			for (int i = 0; i < currentOrdersAll.size(); i++) {
				if (currentOrdersAll.get(i).status > 0) {
					if (currentOrdersAll.get(i).order_time > 0) {
						cnt_deferredorders++;
					} else {
						cnt_current_orders++;
					}
				}

				if (currentOrdersAll.get(i).id == orderId) {
					selected_order = currentOrdersAll.get(i);
				}
			}

			if (selected_order != null)	{
				Order currentOrder = act.getCurrentOrder();

				// Reservation is allowed for a new order, or a deferred one not yet taken, when
				// its kind is still under the unit limit or the driver has no current order. For
				// example, with max_current_orders_per_driver 2 and two current orders, a third
				// non-deferred order passes only if getCurrentOrder() is null.
				if ((selected_order.status == CommonFunctions.STATUS_NEW || (selected_order.status == CommonFunctions.STATUS_DEFERRED && selected_order.driver_receive_time == 0)) &&
						((selected_order.order_time > 0 && cnt_deferredorders < selected_order.unit.max_deferred_orders_per_driver) ||
								(selected_order.order_time <= 0 && cnt_current_orders < selected_order.unit.max_current_orders_per_driver) ||
								currentOrder == null)) {
					if (act.talmefenService != null) {
						if (act.talmefenService.getDemoMode()) {
							// In demo mode the first tap only shows the explanation dialog and
							// saves a flag, so nothing is reserved on that tap.
							if (!act.sPref.getBoolean("DEMO_ALERT_SHOWN", false)) {
								CommonFunctions.showDemoModeDialog(act);
								SharedPreferences.Editor ed = act.sPref.edit();
								ed.putBoolean("DEMO_ALERT_SHOWN", true);
								ed.apply();
								return;
							}
						}

						if (act.talmefenService.isConnected()) {
							// The reserve command sends id, exchange provider and member id
							// separated by spaces, the same three keys updateReservedOrder matches
							// on. The arrival-time dialog opens even when the service is not
							// connected.
							act.talmefenService.sendMessage("reserve_order " + selected_order.id + " " + selected_order.exchange_provider + " " + selected_order.member_id);
						}

						TimeToArrive_DialogFragment.show(selected_order, callbacks, fm,false);
					}
				}
				else
				{
					// Orders already in progress with a set time or boarding time go straight to
					// onOrderChosen; other taken orders reopen the arrival-time dialog in its true
					// mode.
					if (selected_order.status > 0) {
						if (selected_order.order_time != 0 || selected_order.boarding_time != 0) {
							if (callbacks != null) {
								callbacks.onOrderChosen(selected_order, true);
							}
						} else {
							TimeToArrive_DialogFragment.show(selected_order, callbacks, fm,true);
						}
					} else	{
						// The player releases itself when playback completes.
						MediaPlayer mp = MediaPlayer.create(act, R.raw.error);
						mp.start();
						mp.setOnCompletionListener(mediaPlayer -> mp.release());

						alert = new AlertDialog.Builder(act).create();
						alert.setTitle(ctx.getResources().getString(R.string.forbidden));
						alert.setMessage(ctx.getResources().getString(R.string.unfinished_order_str));
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.close), (dialog, which) -> {
							sortList();
							notifyDataSetChanged();
							alert.dismiss();
						});
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}
				}
			}
		}
		catch (Exception e) {
		}

		sortList();
		notifyDataSetChanged();
	}

	private Order getOrder(int position) {
		return (Order) getItem(position);
	}

	/**
	 * Sorts a copy and then marks positions whose object moved or whose distance_changed flag is
	 * set. Only those rows are notified, so the list is not redrawn in full.
	 */
	void sortList()
	{
		ArrayList<Order> ordersSorted = new ArrayList<>(currentOrders.size());
		ordersSorted.addAll(currentOrders);
		Collections.sort(ordersSorted, distanceComparator);
		HashSet<Integer> orderIndexesChanged = new HashSet<>();
		for (int i = 0; i< currentOrders.size(); i++) {
			if (currentOrders.get(i) != ordersSorted.get(i) || ordersSorted.get(i).distance_changed) {
				orderIndexesChanged.add(i);
			}
		}

		currentOrders = ordersSorted;

		boolean needRefresh = false;
		Date now = new Date();
		for (int i=0; i<currentOrders.size(); i++) {
			final Order o = currentOrders.get(i);
			long timeNow = (now.getTime()) / 1000;
			long orderTimePassed = timeNow - o.receive_time;
			long driverTimeLeft = o.driver_time - orderTimePassed;

			// Any order with time left on its countdown is flagged and rebound so its seconds
			// update. A one-second repeat is scheduled while at least one countdown is positive,
			// and it is skipped when a debounced batch is pending.
			if (driverTimeLeft > 0) {
				needRefresh = true;
				currentOrders.get(i).distance_changed = true;
				orderIndexesChanged.add(i);
			}
		}

		if (needRefresh) {
			handler.postDelayed(() -> {
				if (!isChangesPending)
					sortList();
			}, 1000);
		}

		for (Integer idx : orderIndexesChanged) {
			notifyItemChanged(idx);
		}
	}

	/**
	 * Resorts once if any shown order has a changed distance. It does nothing during a pending
	 * batch, because that batch ends with sortList anyway.
	 */
	void recalcDistances()
	{
		if (isChangesPending) return;

		for (Order o: currentOrders) {
			if (o.distance_changed) {
				sortList();
				break;
			}
		}
	}

	/**
	 * Rebinds only the first row whose id, exchange provider and member id all match, so its
	 * reserved state is redrawn.
	 */
	void updateReservedOrder(long orderId, int exchangeProvider, long memberId) {
		for (int i=0; i<currentOrders.size(); i++) {
			Order o = currentOrders.get(i);
			if (o.id == orderId && o.exchange_provider == exchangeProvider && o.member_id == memberId) {
				notifyItemChanged(i);
				break;
			}
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView deferredTimeText;
		TextView driverTimeText;
		View parent;
		TextView optionsText;
		Button default_btn;
		ImageView orderIcon;
		LinearLayout llAddresses;
		ImageView soundImageView;
		TextView fixPriceText;
		View anim;
		TextView distanceToGet;
		TextView comment;
		View statusIndicator;

		/**
		 * theme 0 is the day scheme: dark text and the day quote icon. Any other value uses light
		 * text.
		 */
		ViewHolder(View view, int theme)	{
			super(view);
			parent = view.findViewById(R.id.clParent);

			anim = view.findViewById(R.id.vAnim);
			orderIcon = view.findViewById(R.id.order_icon);
			llAddresses = view.findViewById(R.id.llAddresses);
			optionsText = view.findViewById(R.id.optionsTextRow);
			fixPriceText = view.findViewById(R.id.fixPriceStr);
			driverTimeText = view.findViewById(R.id.driver_time);
			default_btn = view.findViewById(R.id.default_btn);
			soundImageView = view.findViewById(R.id.soundImageView);
			deferredTimeText = view.findViewById(R.id.tvDefferedTime);
			statusIndicator = view.findViewById(R.id.vStatusIndicator);
			distanceToGet = view.findViewById(R.id.tvDistance);
			comment = view.findViewById(R.id.commentStr);

			if (theme == 0) {
				fixPriceText.setTextColor(0xFF000000);
				optionsText.setTextColor(0xFF336633);
				comment.setTextColor(0xFF222222);
				comment.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_quote_day, 0, 0, 0);
			}
			else {
				fixPriceText.setTextColor(0xFFFFFFFF);
				optionsText.setTextColor(0xFF99DD99);
				comment.setTextColor(0xFFFFFFFF);
				comment.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_quote_night, 0, 0, 0);
			}
		}
	}

	/**
	 * This adapter calls onConfirmOrder and onOrderChosen itself, and passes the whole object to
	 * TimeToArrive_DialogFragment.show.
	 */
	public interface Callbacks {
		void onSpecifyOrderTime(Order order, int minutes);
		void onConfirmOrder(Order order, int minutes, boolean confirm_only);
		void onOrderChosen(Order order, boolean fromList);
		void onChooseTimeDialogShow(Order order, AlertDialog dialog, TextView timeText);
		void onChooseTimeDialogClose(Order order);
	}

	/**
	 * Shared by sortList and the insert step of setOrdersList, so inserted rows and resorted rows
	 * follow the same order.
	 */
	private final Comparator<Order> distanceComparator = new DistanceComparator();

	public static class DistanceComparator implements Comparator<Order> {
		@Override
		public int compare(Order p1,Order p2) {
			int p1_status = (p1.status != CommonFunctions.STATUS_DEFERRED)?p1.status:((p1.driver_receive_time == 0)?CommonFunctions.STATUS_NEW:CommonFunctions.STATUS_TAKEN);
			int p2_status = (p2.status != CommonFunctions.STATUS_DEFERRED)?p2.status:((p2.driver_receive_time == 0)?CommonFunctions.STATUS_NEW:CommonFunctions.STATUS_TAKEN);
			boolean p1_autotake = (p1.isAutotake && p1.status == CommonFunctions.STATUS_TAKEN && p1.boarding_time == 0);
			boolean p2_autotake = (p2.isAutotake && p2.status == CommonFunctions.STATUS_TAKEN && p2.boarding_time == 0);

			if (p1_autotake != p2_autotake) {
				return p2_autotake ? 1:-1;
			}
			else if (p1_status < p2_status) {
				return 1;
			}
			else if (p1_status > p2_status) {
				return -1;
			}
			else if (p1_status == CommonFunctions.STATUS_TAKEN) {
				// Taken orders are sorted by the earliest relevant time. That is order_time for
				// deferred orders, or receive time plus boarding_time minutes in seconds; for
				// example, received at 1000 with 5 minutes gives 1300.
				long time1 = (p1.order_time > 0)?p1.order_time:(p1.driver_receive_time + p1.boarding_time*60L);
				long time2 = (p2.order_time > 0)?p2.order_time:(p2.driver_receive_time + p2.boarding_time*60L);

				if (time1 > time2) {
					return 1;
				}
				else if (time1 < time2) {
					return -1;
				}
				else {
					return 0;
				}
			}
			else if (p1_status == CommonFunctions.STATUS_NEW) {
				// For new orders: operator-offered first, then the larger rush increase, then the
				// nearer order. An unknown distance of 0 goes last, and when both are 0 the higher
				// id comes first.
				if (p2.offeredByOperator && !p1.offeredByOperator) {
					return 1;
				} else if (!p2.offeredByOperator && p1.offeredByOperator) {
					return -1;
				}

				int cmpRushOrder =  TDecimal.compare(p2.increase_rush_order, p1.increase_rush_order);
				if (cmpRushOrder != 0) {
					return cmpRushOrder;
				}

				if (p1.distance_to_get == p2.distance_to_get) {
					if (p1.distance_to_get != 0) {
						return 0;
					}
					else {
						return p1.id > p2.id ? -1 : 1;
					}
				}

				if (p1.distance_to_get == 0) {
					return 1;
				} else if (p2.distance_to_get == 0) {
					return -1;
				}

				boolean p1_farther = (p1.distance_to_get > p2.distance_to_get);

				return p1_farther?1:-1;
			}

			return 0;
		}

		@Override
		public boolean equals(Object object) {
			return false;
		}
	}
}
