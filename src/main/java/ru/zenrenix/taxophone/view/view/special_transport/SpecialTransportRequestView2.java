/*
 * Builds and drives a form for a special-transport request: work type, its attributes, work
 * duration in hours, departure date and time, and a comment. State lives in two singletons:
 * SpecialTransportOrderManager holds the selected service and current order, and OrderManager
 * holds the order draft with its date, comment and address. The view reads them in refreshView and
 * writes back the duration and the date. Clicks on type, attributes and comment go to the Listener
 * as OrderEditState values, while date picking goes through a DateTimePickerDialog whose callback
 * stores the date and resubscribes to the manager's order stream. Each emission of that stream
 * calls refreshView, and every subscription is held in one CompositeDisposable that is cleared on
 * detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

/**
 * Also acts as the picker's date-change listener and as the dialog's listener, so both picking
 * paths end in setDepartureTime.
 */
public class SpecialTransportRequestView2 extends BaseViewSwapLayout implements SingleDateAndTimePicker.OnDateChangedListener,
                                                                                DateTimePickerDialog.Listener
{
	/**
	 * Callbacks to the host; every call site checks for a null listener first, so a view without a
	 * listener ignores these clicks.
	 */
	public interface Listener
	{
		/**
		 * Receives the sub-screen the user asked to open: work type, work attributes or comment
		 * entry.
		 */
		void onCrewItemSelected(OrderEditState orderEditState);
		void onBackPressed();

	}

	/**
	 * Kept in a field so code can detach it while it rewrites the duration text, and so the
	 * watcher can detach itself.
	 */
	private TextWatcher          durationWatcher;
	private Listener             listener;
	private LinearLayout         attrsList;
	private TextView             workTypeHint;
	private TextView             workAttrsHint;
	private TextView             commentHint;
	private TextView             commentView;
	private EditText             durationEdit;
	private TextView             durationLabel;
	/**
	 * Cleared rather than disposed on detach, so it stays usable when the view is attached again.
	 */
	private final CompositeDisposable disposables    = new CompositeDisposable();
	/**
	 * Set to false around programmatic duration writes, so afterTextChanged does not save the
	 * value back or clear the manager's extras.
	 */
	private boolean              textWatcherEnabled = true;
	private TextView             dateTimeView;
	/**
	 * True once the departure-address load has finished or failed; handed to the picker dialog as
	 * its time-loaded flag.
	 */
	private boolean              loaded;
	private ProgressBar          loadProgressBar;
	/**
	 * The current order-stream subscription, so that a resubscription can remove the old one from
	 * the composite.
	 */
	private Disposable           transportDisposable;

	public SpecialTransportRequestView2(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Trims the label to a number of lines after its next layout, then sets the comment icon's top
	 * margin from the final line count.
	 */
	private void ellipsizeToLines(TextView label, int lines)
	{
		label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				ViewTreeObserver obs = label.getViewTreeObserver();
				// One-shot listener: removing it first stops the setText below from starting the
				// trimming again on the next layout pass.
				obs.removeOnGlobalLayoutListener(this);
				if (label.getLineCount() > lines)
				{
					// For lines = 2, if the second line ends at index 80, the text becomes its
					// first 78 characters followed by "...".
					int lineEndIndex = label.getLayout().getLineEnd(lines - 1);
					String text = label.getText().subSequence(0, lineEndIndex - lines) + "...";
					label.setText(text);
				}

				// Two or more lines gives a large margin, one line a normal margin, and zero lines
				// the smallest margin; setTopMargin may then double it.
				if (label.getLineCount() >= 2)
				{
					setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.large_margin));
				}
				else if (label.getLineCount() == 1)
				{
					setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.normal_margin));
				}
				else
				{
					setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.smallest_margin));
				}
			}
		});
	}

	private void bindDateTimeClick()
	{
		View clickableArea = findViewById(R.id.date_time_clickable_area);
		clickableArea.setOnClickListener(this::onDateTimeClick);
	}

	private void setupTabs()
	{
		TabLayout header = findViewById(R.id.header_tab);
		// Consuming every touch leaves the single-tab header for display only.
		header.setOnTouchListener((v, event) -> true);

		TabLayout.Tab tab = header.newTab();
		tab.setText(R.string.special_transport_request_title);

		header.addTab(tab);
	}

	private void bindViews(View root)
	{
		workTypeHint = root.findViewById(R.id.work_type_hint);
		dateTimeView = root.findViewById(R.id.date_time);
		durationEdit = root.findViewById(R.id.duration);
		durationLabel = root.findViewById(R.id.duration_label);
		loadProgressBar = root.findViewById(R.id.load_progressbar);
		attrsList = root.findViewById(R.id.attrs_list);
		commentHint = root.findViewById(R.id.comment_hint);
		commentView = root.findViewById(R.id.comment);
	}

	private void setupAttrsHint()
	{
		workAttrsHint.setText(R.string.special_transport_request_attrs_hint);
		View clickableArea = findViewById(R.id.work_attrs_hint_clickable);
		clickableArea.setOnClickListener(this::onAttrsClick);
	}

	private void setupWorkTypeHint()
	{
		workTypeHint.setText(R.string.special_transport_request_type_hint);

		View clickableArea = findViewById(R.id.work_type_hint_clickable);
		clickableArea.setOnClickListener(this::onWorkTypeClick);
	}

	/**
	 * Opens comment entry through the listener; the comment itself is read back from OrderManager
	 * in updateComment.
	 */
	private void onCommentClick(View v)
	{
		if (listener != null)
		{
			listener.onCrewItemSelected(OrderEditState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
		}
	}

	private void onDurationClick(View v)
	{
		if (durationEdit.getText() != null)
		{
			// Dropping focus and then requesting it again fires the focus listener once more, and
			// all the text is selected so the next keystroke replaces it.
			durationEdit.clearFocus();
			durationEdit.requestFocus();
			durationEdit.selectAll();
		}
	}

	private void onDurationFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus && durationEdit.getText() != null)
		{
			durationEdit.selectAll();
		}
	}

	private void onDateTimeClick(View v)
	{
		// Hides the keyboard before the dialog opens, so it does not stay over the picker.
		hideSoftKeyboard(durationEdit);

		showDateTimePicker();
	}

	private void onAttrsClick(View v)
	{
		if (listener != null)
		{
			hideSoftKeyboard(workTypeHint);

			OrderParams selectedWork = SpecialTransportOrderManager.getInstance().getSelectedService();

			// The attributes screen opens only when the selected service has at least one
			// requirement; otherwise the click does nothing.
			if (selectedWork != null && selectedWork.getRequirements() != null && !selectedWork.getRequirements().isEmpty())
			{
				listener.onCrewItemSelected(OrderEditState.SELECTING_WORK_ATTRS);
			}
		}
	}

	private void onWorkTypeClick(View view)
	{
		if (listener != null)
		{
			hideSoftKeyboard(workTypeHint);
			listener.onCrewItemSelected(OrderEditState.SELECTING_WORK_TYPE);
		}
	}

	/**
	 * Order-stream callback: every emitted order redraws the whole form from the managers' state,
	 * and the emitted value itself is not read.
	 */
	private void onTransportLoaded(OrderDetails orderDetails) throws Exception
	{
		refreshView();
	}

	/**
	 * Success and error both end in hideProgress, so the spinner never stays up after the address
	 * load finishes.
	 */
	private void onDateLoaded(Address address) throws Exception
	{
		hideProgress();
	}

	private void subscribeTransportChanges()
	{
		// Without a selected service no subscription is made, and any earlier one stays in place.
		if (SpecialTransportOrderManager.getInstance().getSelectedService() != null)
		{
			// Обновляем данные, если требуется
			Disposable disposable = SpecialTransportOrderManager.getInstance().getCurrentOrderStream()
			                                                      .subscribeOn(Schedulers.io())
			                                                      .observeOn(AndroidSchedulers.mainThread())
			                                                      .subscribe(this::onTransportLoaded,
			                                                         Logger.getInstance()::logException);
			// CompositeDisposable.remove disposes the old subscription, so at most one stream
			// subscription made here stays live.
			if (transportDisposable != null)
			{
				disposables.remove(transportDisposable);
			}
			transportDisposable = disposable;
			disposables.add(disposable);
		}
	}

	/**
	 * Loads the departure address only when a draft exists and has none yet, showing the spinner
	 * and clearing the loaded flag meanwhile; otherwise it marks the load as done at once.
	 */
	private void loadDepartureTime()
	{
		Order2 order = OrderManager.getInstance().getOrderDraft();

		if (order != null && order.getAddress() == null)
		{
			showProgress();

			Disposable disposable = DateFormatter.getInstance().getAddressObservable()
			                                       .toMaybe()
			                                       .subscribeOn(Schedulers.io())
			                                       .observeOn(AndroidSchedulers.mainThread())
			                                       .subscribe(this::onDateLoaded, this::onLoadError);
			disposables.add(disposable);
		}
		else
		{
			hideProgress();
		}
	}

	/**
	 * Fills the work-type row and the duration field from the selected service, or resets both
	 * when there is no service or no current order.
	 */
	private void refreshViews()
	{
		OrderParams selectedService = SpecialTransportOrderManager.getInstance().getSelectedService();
		OrderDetails order = SpecialTransportOrderManager.getInstance().getCurrentOrder();

		if (selectedService != null && order != null)
		{
			workTypeHint.setText(selectedService.getName());
			workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

			// A stored duration of 0 counts as unset: the service's default is written into the
			// service and shown, so a later validation sees a non-zero value whenever the default
			// is non-zero.
			if (selectedService.getDuration() != 0)
			{
				setDurationHours(selectedService.getDuration());
			}
			else
			{
				selectedService.setDuration(selectedService.getDefaultDuration());
				setDurationHours(selectedService.getDefaultDuration());
			}

			// The duration field can be edited only when the service allows it, but it stays
			// visible, read-only, when the order has transports or is marked as a fake transport.
			boolean isTransport = !order.getTransports().isEmpty();
			boolean isFakeTransport = order.isFakeTransport();

			boolean typeSupportsDuration = (selectedService.isDurationEditable());

			durationEdit.setEnabled(typeSupportsDuration);

			if (typeSupportsDuration || isTransport || isFakeTransport)
			{
				durationEdit.setVisibility(VISIBLE);
				durationLabel.setVisibility(VISIBLE);
			}
			else
			{
				durationEdit.setVisibility(GONE);
				durationLabel.setVisibility(GONE);
			}

		}
		else
		{
			durationEdit.setVisibility(GONE);
			durationLabel.setVisibility(GONE);

			durationEdit.setEnabled(false);
			workTypeHint.setText(R.string.special_transport_request_type_hint);
			workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));

			// The watcher is detached while clearing, so the empty text is neither reformatted nor
			// saved as a duration of 0, and the extras are not cleared.
			if (durationWatcher != null)
			{
				durationEdit.removeTextChangedListener(durationWatcher);
			}

			durationEdit.setText("");

			if (durationWatcher != null)
			{
				durationEdit.addTextChangedListener(durationWatcher);
			}
		}
	}

	/**
	 * Places the cursor at the first space of the formatted text, ahead of whatever follows the
	 * digits.
	 */
	private void adjustDurationCursor()
	{
		if (durationEdit.getText() != null)
		{
			String value = durationEdit.getText().toString();

			if (!TextUtils.isEmpty(value))
			{
				int position = value.indexOf(" ");
				durationEdit.setSelection(position);
			}
		}
	}

	/**
	 * Parses the digits typed in the duration field into the selected service; empty text, text
	 * without digits, or digits too large for an int all store 0, which getValidationErrorRes
	 * reports as no duration.
	 */
	private void saveDuration()
	{
		OrderParams selectedWork = SpecialTransportOrderManager.getInstance().getSelectedService();
		SpecialTransportOrderManager.getInstance().setSelectedService(selectedWork);

		String value = durationEdit.getText().toString();
		if (!TextUtils.isEmpty(value))
		{
			// Drops every non-digit character first, so "12 h" and "1 2" both parse as 12.
			String plainDigits = value.replaceAll("\\D", "");

			if (!TextUtils.isEmpty(plainDigits))
			{
				if (selectedWork != null)
				{
					try
					{
						selectedWork.setDuration(Integer.parseInt(plainDigits));
					}
					catch (NumberFormatException exception)
					{
						// это невалидное значение от пользователя
						selectedWork.setDuration(0);
					}
				}
			}
			else
			{
				if (selectedWork != null)
				{
					selectedWork.setDuration(0);
				}
			}
		}
		else
		{
			if (selectedWork != null)
			{
				selectedWork.setDuration(0);
			}
		}
	}

	/**
	 * Opens the picker only when the context is an AppCompatActivity, because the dialog needs its
	 * support FragmentManager; any other context makes the click do nothing.
	 */
	private void showDateTimePicker()
	{
		if (getContext() instanceof AppCompatActivity)
		{
			FragmentActivity activity = (AppCompatActivity) getContext();

			DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
			dateTimePickerDialog.setDate(getPreOrderDate());
			dateTimePickerDialog.setTimeLoaded(loaded);
			dateTimePickerDialog.setListener(this);
			dateTimePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
		}
	}

	private void hideProgress()
	{
		loaded = true;
		loadProgressBar.setVisibility(GONE);
	}

	private void onLoadError(Throwable throwable)
	{
		hideProgress();
		Logger.getInstance().logException(throwable);
	}

	/**
	 * Returns the draft's scheduled date in local time for the draft address, or null when there
	 * is no draft or it is an immediate order.
	 */
	private Date getBundleTime()
	{
		Order2 currentOrder = OrderManager.getInstance().getOrderDraft();

		if (currentOrder != null && !currentOrder.isNow())
		{
			return DateFormatter.getInstance().toLocalCalendar(currentOrder.getDate(), currentOrder.getAddress()).getTime();
		}

		return null;
	}

	/**
	 * Starts from the normalized current time, swaps in the draft's date when the draft is
	 * scheduled and has one, then converts the result to local time for the draft address (null
	 * when there is no draft).
	 */
	private Calendar getPreOrderDate()
	{
		Order2 currentOrder = OrderManager.getInstance().getOrderDraft();

		DateFormatter utils = DateFormatter.getInstance();
		Calendar date = DateFormatter.getInstance().getCurrentCalendar(false);
		utils.normalize(date);

		if ((currentOrder != null && !currentOrder.isNow()))
		{
			Date orderDate = currentOrder.getDate();

			if (orderDate != null)
			{
				date.setTime(orderDate);
			}
		}

		Address address = currentOrder != null ? currentOrder.getAddress() : null;
		return DateFormatter.getInstance().toLocalCalendar(date.getTime(), address);
	}

	private void showProgress()
	{
		loaded = false;
		loadProgressBar.setVisibility(VISIBLE);
	}

	/**
	 * Writes the duration with the flag off, so the watcher only reformats: the service is not
	 * written back and the extras are not cleared.
	 */
	private void setDurationHours(int hours)
	{
		textWatcherEnabled = false;
		durationEdit.setText(formatHours(String.valueOf(hours)));
		textWatcherEnabled = true;
	}

	/**
	 * Sets a view's top margin, first doubling it in two cases: for the comment icon when the
	 * duration row is hidden (service and order present, duration not editable, no real or fake
	 * transport), and for any view when both service and order are null. For example, a margin m
	 * becomes 2m in those cases.
	 */
	private void setTopMargin(View v, int margin)
	{
		OrderParams selectedService = SpecialTransportOrderManager.getInstance().getSelectedService();
		OrderDetails order = SpecialTransportOrderManager.getInstance().getCurrentOrder();

		if (selectedService != null && order != null)
		{
			boolean isTransport = !order.getTransports().isEmpty();
			boolean isFakeTransport = order.isFakeTransport();
			boolean hidesDuration = !(selectedService.isDurationEditable());

			if (hidesDuration && !isTransport && !isFakeTransport )
			{
				boolean isCommentLine = (v.getId() == R.id.comment_hint_icon);

				if (isCommentLine)
				{
					margin = 2 * margin;
				}
			}
		}
		else if (selectedService == null && order == null)
		{
			margin = 2 * margin;
		}

		// A view without MarginLayoutParams (null params) keeps its margin; a null view is skipped
		// after the doubling has been worked out.
		if (v != null)
		{
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			if (layoutParams != null)
			{
				layoutParams.topMargin = margin;
				v.setLayoutParams(layoutParams);
				v.requestLayout();
			}
		}
	}

	private void tintProgress()
	{
		Drawable progressDrawable = loadProgressBar.getIndeterminateDrawable();

		if (progressDrawable != null)
		{
			progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * With no service the attribute group is shown with the disabled hint colour; with a service
	 * it is shown in the accent colour only when there are requirements, and hidden otherwise.
	 */
	private void updateAttrsVisibility()
	{
		OrderParams selectedService = SpecialTransportOrderManager.getInstance().getSelectedService();

		if (selectedService == null)
		{
			workAttrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_accent_disabled_color));
			findViewById(R.id.attrs_group).setVisibility(View.VISIBLE);
		}
		else
		{
			List<Requirement> reqs = selectedService.getRequirements();
			boolean hasAttrs = reqs != null && !reqs.isEmpty();
			findViewById(R.id.attrs_group).setVisibility(hasAttrs? View.VISIBLE : View.GONE);
			workAttrsHint.setTextColor(ContextCompat.getColor(getContext(), hasAttrs
					? R.color.secondary_accent_color
					: R.color.secondary_accent_disabled_color));
		}
	}

	/**
	 * Rebuilds the attribute list: one RequirementView per requirement marked to be shown, with
	 * boolean requirements shown only when true. When nothing qualifies, the standalone hint view
	 * takes their place.
	 */
	private void refreshAttrs()
	{
		OrderParams selectedService = SpecialTransportOrderManager.getInstance().getSelectedService();
		List<Requirement> reqs = selectedService != null ? selectedService.getRequirements() : null;
		boolean hasAttrs = ((selectedService != null) && (reqs != null) && !reqs.isEmpty());

		if (!hasAttrs)
		{
			attrsList.removeAllViews();
			// workAttrsHint is inflated without a parent, so removeAllViews detaches it and it can
			// be added back here as the placeholder.
			attrsList.addView(workAttrsHint);
			workAttrsHint.setText(R.string.special_transport_request_attrs_hint);
		}
		else
		{
			attrsList.removeAllViews();
			boolean hasVisibleAttributes = false; // для определения заглушки
			for (Requirement attr : reqs)
			{
				if ((attr != null) && (attr.getValue() != null) && (attr.getValue().isNeedToShowAttr()))
				{
					RequirementView attrView;

					if (attr.getValue().getValueType() == Requirement.ValueType.BOOL)
					{
						if (attr.getValue().getBooleanValue())
						{
							attrView = new RequirementView(getContext());
						}
						else
						{
							continue;
						}
					}
					else
					{
						attrView = new RequirementView(getContext());
					}

					attrView.setRequirement(attr);
					attrsList.addView(attrView);
					hasVisibleAttributes = true;
				}
			}

			if (!hasVisibleAttributes)
			{
				attrsList.removeAllViews();
				attrsList.addView(workAttrsHint);
				workAttrsHint.setText(R.string.special_transport_request_attrs_hint);
			}

			// One visible attribute uses small margins, several use a zero first-child margin with
			// a normal list margin, and none uses the placeholder spacing.
			if (hasVisibleAttributes && attrsList.getChildCount() == 1)
			{
				setTopMargin(attrsList.getChildAt(0), (int) getResources().getDimension(R.dimen.small_margin));
				setTopMargin(attrsList, (int) getResources().getDimension(R.dimen.small_margin));
				setTopMargin(findViewById(R.id.work_attrs_hint_select_icon),
						(int) getResources().getDimension(R.dimen.small_margin));
			}
			else if (hasVisibleAttributes && attrsList.getChildCount() > 1)
			{
				setTopMargin(attrsList.getChildAt(0), 0);
				setTopMargin(attrsList, (int) getResources().getDimension(R.dimen.normal_margin));
				setTopMargin(findViewById(R.id.work_attrs_hint_select_icon),
						(int) getResources().getDimension(R.dimen.smallest_margin));
			}
			else if (!hasVisibleAttributes)
			{
				setTopMargin(attrsList, (int) getResources().getDimension(R.dimen.normal_margin));
				setTopMargin(findViewById(R.id.work_attrs_hint_select_icon),
						(int) getResources().getDimension(R.dimen.small_margin));
			}
		}
	}

	/**
	 * Returns null when the layout root is not a TextView.
	 */
	private TextView inflateAttrHint(LayoutInflater inflater)
	{
		View attrHintView = inflater.inflate(R.layout.layout_attr_hint, null);
		return attrHintView instanceof TextView? (TextView) attrHintView : null;
	}

	/**
	 * Stores the date in the draft and marks the draft as scheduled rather than immediate; a null
	 * draft or date changes nothing, including the label.
	 */
	private void setDepartureTime(Date date)
	{
		Order2 order = OrderManager.getInstance().getOrderDraft();
		if (order != null && date != null)
		{
			order.setDate(date);
			order.setNow(false);
			dateTimeView.setText(DateUtils.formatDateTime(date));
		}
	}

	private void setIconColors(View view)
	{
		ImageView arrow1 = view.findViewById(R.id.work_type_hint_select_icon);

		// The same Drawable instance is set on all three arrow icons.
		final Drawable arrowDrawable = GraphicsUtils.getDrawable(R.drawable.ic_arrow_default);

		arrow1.setImageDrawable(arrowDrawable);
		ImageView arrow2 = view.findViewById(R.id.work_attrs_hint_select_icon);
		arrow2.setImageDrawable(arrowDrawable);

		ImageView arrow3 = view.findViewById(R.id.comment_hint_icon);
		arrow3.setImageDrawable(arrowDrawable);
	}

	/**
	 * Keeps only the digits, strips leading zeros and formats what is left with the
	 * hours-abbreviation string. For example, "007" gives "7" formatted, while "0" and "" both
	 * give "", so a zero duration shows as empty text.
	 */
	private String formatHours(CharSequence hours)
	{
		if (TextUtils.isEmpty(hours))
		{
			return "";
		}
		else
		{
			String plainDigits = hours.toString().replaceAll("\\D", "").replaceFirst("^0*", "");

			return TextUtils.isEmpty(plainDigits)
					? ""
					: String.format(getContext().getString(R.string.special_transport_request_hours_abbr), plainDigits);
		}
	}

	/**
	 * Order matters: views must be bound before any setup touches them, and the hint view is
	 * inflated before setupAttrsHint sets its text.
	 */
	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View root = inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);

		this.workAttrsHint = inflateAttrHint(inflater);

		bindViews(root);
		tintProgress();
		setupWorkTypeHint();
		setupAttrsHint();
		setupTabs();
		// Runs before the duration watcher exists, so writing the date here cannot trigger a
		// duration save.
		updateDateTime();
		bindDateTimeClick();
		setupDuration();
		setupCommentHint();
		setIconColors(root);
	}

	/**
	 * A non-empty comment is shown and trimmed to two lines, and the icon margin follows once
	 * layout is done; an empty comment hides the text and sets a small icon margin at once.
	 */
	private void updateComment()
	{
		String comment = OrderManager.getInstance().getComment();
		commentView.setText(comment);

		if (!TextUtils.isEmpty(comment))
		{
			commentView.setVisibility(VISIBLE);
			ellipsizeToLines(commentView, 2);
		}
		else
		{
			commentView.setVisibility(GONE);
			setTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.small_margin));
		}
	}

	private void setupCommentHint()
	{
		// Removes the ellipsis character from the hint text; as a single ordinary character, the
		// regex in replaceAll matches it literally.
		String postfix = "\u2026";
		String hint = getResources().getString(R.string.finish_order_comment_hint);

		if (hint.contains(postfix))
		{
			hint = hint.replaceAll(postfix, "");
		}

		commentHint.setText(hint);
		View clickableArea = findViewById(R.id.comment_hint_clickable);
		clickableArea.setOnClickListener(this::onCommentClick);
		findViewById(R.id.comment_hint_icon).setVisibility(VISIBLE);
		findViewById(R.id.comment_hint_clickable).setVisibility(VISIBLE);
		commentHint.setVisibility(VISIBLE);
	}

	private void setupDuration()
	{
		durationLabel.setText(R.string.special_transport_request_work_duration);
		durationEdit.setOnClickListener(this::onDurationClick);
		durationEdit.setOnFocusChangeListener(this::onDurationFocusChange);
		// The hint shows the format for one hour, so an empty field still shows the unit.
		durationEdit.setHint(formatHours("1"));
		createDurationWatcher();
		durationEdit.addTextChangedListener(durationWatcher);
	}

	private void createDurationWatcher()
	{
		durationWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				// Detaching the watcher while replacing the text stops the reformatting from
				// calling this method again without end.
				durationEdit.removeTextChangedListener(durationWatcher);
				durationEdit.setText(formatHours(s));
				durationEdit.addTextChangedListener(durationWatcher);
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				// Saves only user edits; when the flag is off (setDurationHours) the value is
				// already the service's, and the cursor is still moved after every change.
				if (textWatcherEnabled)
				{
					saveDuration();
					SpecialTransportOrderManager.getInstance().clearExtras();
				}
				adjustDurationCursor();
			}
		};
	}

	/**
	 * Dialog callback: stores the date, resubscribes so the order stream's next emission refreshes
	 * the form, and clears the manager's extras.
	 */
	@Override
	public void onDateTimeSet(Date date)
	{
		setDepartureTime(date);
		subscribeTransportChanges();
		SpecialTransportOrderManager.getInstance().clearExtras();
	}

	/**
	 * Consumes Back only when a listener is set and the view has been laid out; otherwise it
	 * returns false so the caller handles Back.
	 */
	public boolean handleBack()
	{
		boolean processed = false;

		if (listener != null && isViewLaidOut())
		{
			hideSoftKeyboard(durationEdit);

			listener.onBackPressed();

			processed = true;
		}

		return processed;
	}

	/**
	 * Loads the address first, then redraws type and duration before the attribute visibility,
	 * attribute list, comment and date.
	 */
	@Override
	protected void refreshView()
	{
		loadDepartureTime();
		refreshViews();
		updateAttrsVisibility();
		refreshAttrs();
		updateComment();
		updateDateTime();
		hideSoftKeyboard(this);
	}

	/**
	 * Shows the request as the manager now holds it, so a cleared order leaves cleared fields.
	 */
	public void reset()
	{
		refreshView();
	}

	/**
	 * Returns a string resource for the first missing field (type first, then duration), or -1
	 * when the request is complete.
	 */
	public int getValidationErrorRes()
	{
		OrderParams selectedService = SpecialTransportOrderManager.getInstance().getSelectedService();

		if (selectedService == null)
		{
			return R.string.special_transport_request_type_not_selected;
		}
		else if (selectedService.getDuration() == 0)
		{
			return R.string.special_transport_request_duration_not_selected;
		}

		return -1;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Resubscribes on every attach, because onDetachedFromWindow cleared the previous
		// subscriptions.
		subscribeTransportChanges();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		disposables.clear();

		super.onDetachedFromWindow();
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Picker changes outside the allowed pre-order range, whose bounds count as inside, are
	 * ignored, so the draft keeps its last valid date.
	 */
	@Override
	public void onDateChanged(String selectedDateStr, Date selectedDate)
	{
		Date minDate = MenuSelectPreOrderView.DateRange.getMinDate().getTime();
		Date maxDate = MenuSelectPreOrderView.DateRange.getMaxDate(false).getTime();

		if (selectedDate.compareTo(minDate) >= 0 && selectedDate.compareTo(maxDate) <= 0)
		{
			setDepartureTime(selectedDate);
		}
	}

	/**
	 * Does nothing while the special-transport manager is inactive; otherwise it writes the
	 * draft's scheduled date, or the earliest allowed date, back into the draft, marking it as
	 * scheduled.
	 */
	public void updateDateTime()
	{
		if (SpecialTransportOrderManager.getInstance().isActive())
		{
			((TextView) findViewById(R.id.date_time_label)).setText(R.string.special_transport_request_time_label);

			Date departureTime = getBundleTime();
			if (departureTime == null)
			{
				departureTime = MenuSelectPreOrderView.DateRange.getMinDate().getTime();
			}
			setDepartureTime(departureTime);

			// Sets the label even when there is no draft, which setDepartureTime would skip.
			dateTimeView.setText(DateUtils.formatDateTime(departureTime));
		}
	}
}
