/*
 * Binds the history_fragment layout, a screen with charts, toggle buttons, a list and progress
 * indicators, to typed final fields. inflate creates the view tree and passes it to bind. bind
 * resolves twenty-two required children one after another and gives up at the first one that is
 * absent, reporting its resource name in a NullPointerException. The private constructor runs only
 * after every lookup has returned a view, so callers can use any field without null checks.
 * getRoot returns the ConstraintLayout that bind received.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Typed view references for R.layout.history_fragment, whose root is a ConstraintLayout:
 * HistoryFragment adds the legend chips to it and lays them out with flowLegend.
 */
public final class HistoryFragmentBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to ConstraintLayout; getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView accountOperationsExpenses;

  /**
   * A ConstraintLayout Group, a helper that applies visibility and elevation changes to all the
   * views it references at once, so toggling this one field shows or hides that whole set.
   */
  @NonNull
  public final Group accountOperationsGroup;

  @NonNull
  public final TextView accountOperationsIncome;

  @NonNull
  public final MaterialButtonToggleGroup chartModeToggleGroup;

  @NonNull
  public final TextView chartSelectedTitle;

  /**
   * Chart views from the MPAndroidChart library; this binding only hands out the references and
   * configures nothing on them.
   */
  @NonNull
  public final BarChart dayChart;

  @NonNull
  public final TextView firstCardTitle;

  /**
   * Flow is a ConstraintLayout helper too: it is found like any view, but it positions the views
   * whose ids it references instead of drawing content.
   */
  @NonNull
  public final Flow flowLegend;

  @NonNull
  public final RecyclerView historyList;

  @NonNull
  public final MaterialButton modeStat;

  @NonNull
  public final MaterialButtonToggleGroup modeToggleGroup;

  @NonNull
  public final LinearProgressIndicator moneyAccountIncome;

  @NonNull
  public final MaterialCardView periodListBG;

  @NonNull
  public final LinearLayout periodsListView;

  @NonNull
  public final PieChart pieChart;

  @NonNull
  public final MaterialButton pieModePercent;

  @NonNull
  public final MaterialButton radioButtonDays;

  @NonNull
  public final MaterialButton radioButtonTotal;

  @NonNull
  public final MaterialButton selectPeriodBtn;

  /**
   * The pull-to-refresh container; its refresh gesture and spinner state are driven from outside
   * this class.
   */
  @NonNull
  public final SwipeRefreshLayout srlHistory;

  @NonNull
  public final TabLayout tlStatsModes;

  @NonNull
  public final CircularProgressIndicator updateChartPB;

  /**
   * Private and reached only from bind, which guarantees every argument is non-null; the
   * assignments below copy references and create no views.
   */
  private HistoryFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView accountOperationsExpenses, @NonNull Group accountOperationsGroup,
      @NonNull TextView accountOperationsIncome,
      @NonNull MaterialButtonToggleGroup chartModeToggleGroup, @NonNull TextView chartSelectedTitle,
      @NonNull BarChart dayChart, @NonNull TextView firstCardTitle, @NonNull Flow flowLegend,
      @NonNull RecyclerView historyList, @NonNull MaterialButton modeStat,
      @NonNull MaterialButtonToggleGroup modeToggleGroup,
      @NonNull LinearProgressIndicator moneyAccountIncome, @NonNull MaterialCardView periodListBG,
      @NonNull LinearLayout periodsListView, @NonNull PieChart pieChart,
      @NonNull MaterialButton pieModePercent, @NonNull MaterialButton radioButtonDays,
      @NonNull MaterialButton radioButtonTotal, @NonNull MaterialButton selectPeriodBtn,
      @NonNull SwipeRefreshLayout srlHistory, @NonNull TabLayout tlStatsModes,
      @NonNull CircularProgressIndicator updateChartPB) {
    this.rootView = rootView;
    this.accountOperationsExpenses = accountOperationsExpenses;
    this.accountOperationsGroup = accountOperationsGroup;
    this.accountOperationsIncome = accountOperationsIncome;
    this.chartModeToggleGroup = chartModeToggleGroup;
    this.chartSelectedTitle = chartSelectedTitle;
    this.dayChart = dayChart;
    this.firstCardTitle = firstCardTitle;
    this.flowLegend = flowLegend;
    this.historyList = historyList;
    this.modeStat = modeStat;
    this.modeToggleGroup = modeToggleGroup;
    this.moneyAccountIncome = moneyAccountIncome;
    this.periodListBG = periodListBG;
    this.periodsListView = periodsListView;
    this.pieChart = pieChart;
    this.pieModePercent = pieModePercent;
    this.radioButtonDays = radioButtonDays;
    this.radioButtonTotal = radioButtonTotal;
    this.selectPeriodBtn = selectPeriodBtn;
    this.srlHistory = srlHistory;
    this.tlStatsModes = tlStatsModes;
    this.updateChartPB = updateChartPB;
  }

  /**
   * Returns the ConstraintLayout type so callers can add children and constraints to the root
   * without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent, so the root stays detached and its
   * layout parameters are not resolved against a container.
   */
  @NonNull
  public static HistoryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent fails with NullPointerException at parent.addView, so
   * callers that attach must supply a parent.
   */
  @NonNull
  public static HistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to generate fitting layout parameters; the attach flag is always
    // false here, and the optional add is done by hand afterwards.
    View root = inflater.inflate(R.layout.history_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view is detected only now, after the root may already have been added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree that contains these ids, including one inflated elsewhere, as long as
   * its root is a ConstraintLayout.
   */
  @NonNull
  public static HistoryFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Lookups run in the order the fields are declared; with periodListBG and srlHistory both
    // absent, the error names periodListBG, since srlHistory is never reached.
    missingId: {
      id = R.id.accountOperationsExpenses;
      TextView accountOperationsExpenses = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsExpenses == null) {
        break missingId;
      }

      id = R.id.accountOperationsGroup;
      // Helper views such as this Group and the Flow below are matched by id exactly like ordinary
      // widgets.
      Group accountOperationsGroup = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsGroup == null) {
        break missingId;
      }

      id = R.id.accountOperationsIncome;
      TextView accountOperationsIncome = ViewBindings.findChildViewById(rootView, id);
      if (accountOperationsIncome == null) {
        break missingId;
      }

      id = R.id.chartModeToggleGroup;
      MaterialButtonToggleGroup chartModeToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (chartModeToggleGroup == null) {
        break missingId;
      }

      id = R.id.chartSelectedTitle;
      TextView chartSelectedTitle = ViewBindings.findChildViewById(rootView, id);
      if (chartSelectedTitle == null) {
        break missingId;
      }

      id = R.id.dayChart;
      BarChart dayChart = ViewBindings.findChildViewById(rootView, id);
      if (dayChart == null) {
        break missingId;
      }

      id = R.id.firstCardTitle;
      TextView firstCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (firstCardTitle == null) {
        break missingId;
      }

      id = R.id.flowLegend;
      Flow flowLegend = ViewBindings.findChildViewById(rootView, id);
      if (flowLegend == null) {
        break missingId;
      }

      id = R.id.historyList;
      RecyclerView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.modeStat;
      MaterialButton modeStat = ViewBindings.findChildViewById(rootView, id);
      if (modeStat == null) {
        break missingId;
      }

      id = R.id.modeToggleGroup;
      MaterialButtonToggleGroup modeToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeToggleGroup == null) {
        break missingId;
      }

      id = R.id.moneyAccountIncome;
      LinearProgressIndicator moneyAccountIncome = ViewBindings.findChildViewById(rootView, id);
      if (moneyAccountIncome == null) {
        break missingId;
      }

      id = R.id.periodListBG;
      MaterialCardView periodListBG = ViewBindings.findChildViewById(rootView, id);
      if (periodListBG == null) {
        break missingId;
      }

      id = R.id.periodsListView;
      LinearLayout periodsListView = ViewBindings.findChildViewById(rootView, id);
      if (periodsListView == null) {
        break missingId;
      }

      id = R.id.pieChart;
      PieChart pieChart = ViewBindings.findChildViewById(rootView, id);
      if (pieChart == null) {
        break missingId;
      }

      id = R.id.pieModePercent;
      MaterialButton pieModePercent = ViewBindings.findChildViewById(rootView, id);
      if (pieModePercent == null) {
        break missingId;
      }

      id = R.id.radioButtonDays;
      MaterialButton radioButtonDays = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonDays == null) {
        break missingId;
      }

      id = R.id.radioButtonTotal;
      MaterialButton radioButtonTotal = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTotal == null) {
        break missingId;
      }

      id = R.id.selectPeriodBtn;
      MaterialButton selectPeriodBtn = ViewBindings.findChildViewById(rootView, id);
      if (selectPeriodBtn == null) {
        break missingId;
      }

      id = R.id.srlHistory;
      SwipeRefreshLayout srlHistory = ViewBindings.findChildViewById(rootView, id);
      if (srlHistory == null) {
        break missingId;
      }

      id = R.id.tlStatsModes;
      TabLayout tlStatsModes = ViewBindings.findChildViewById(rootView, id);
      if (tlStatsModes == null) {
        break missingId;
      }

      id = R.id.updateChartPB;
      CircularProgressIndicator updateChartPB = ViewBindings.findChildViewById(rootView, id);
      if (updateChartPB == null) {
        break missingId;
      }

      // Runs only when all twenty-two lookups found a view; a root of another type throws
      // ClassCastException from this cast instead of the NullPointerException below.
      return new HistoryFragmentBinding((ConstraintLayout) rootView, accountOperationsExpenses,
          accountOperationsGroup, accountOperationsIncome, chartModeToggleGroup, chartSelectedTitle,
          dayChart, firstCardTitle, flowLegend, historyList, modeStat, modeToggleGroup,
          moneyAccountIncome, periodListBG, periodsListView, pieChart, pieModePercent,
          radioButtonDays, radioButtonTotal, selectPeriodBtn, srlHistory, tlStatsModes,
          updateChartPB);
    }
    // getResourceName turns the numeric id that failed into a readable package:type/entry string
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
