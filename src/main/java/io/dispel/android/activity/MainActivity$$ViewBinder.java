/*
 * Connects MainActivity's layout to its fields and click handlers. bind looks up twenty views by
 * resource id in source through the Finder, casts each to the type of its field and stores it on
 * target. Five of those views also get a DebouncingOnClickListener that forwards the click to the
 * matching public handler on the activity. unbind nulls the same twenty fields, so the activity
 * drops its view references. The views must already be inflated when bind runs, because every
 * lookup is a required one.
 */
package io.dispel.android.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import io.dispel.android.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity$$ViewBinder<T extends io.dispel.android.activity.MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each step looks up one view, casts it into its field and, for clickable views, attaches a
   * listener, all through the one reused local variable. The quoted string passed with each lookup
   * names the field, and the handler method where there is one, so a missing or mismatched view
   * can be reported by name.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The view id here is activateConnectBtn while the field is activateConnectionBtn; the binding
    // follows the id given in the field's @Bind annotation, not the field's name.
    view = finder.findRequiredView(source, R.id.activateConnectBtn, "field 'activateConnectionBtn' and method 'onActivateConnectionButtonClicked'");
    target.activateConnectionBtn = finder.castView(view, R.id.activateConnectBtn, "field 'activateConnectionBtn'");
    // The anonymous listener captures target, which is why the parameter is final. doClick passes
    // the clicked view straight on to the activity's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onActivateConnectionButtonClicked(p0); }
    });
    view = finder.findRequiredView(source, R.id.silentComputerBtn, "field 'silentComputerBtn' and method 'onSilentComputerBtn'");
    target.silentComputerBtn = finder.castView(view, R.id.silentComputerBtn, "field 'silentComputerBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onSilentComputerBtn(p0); }
    });
    // A view with no click handler, such as this text, is only looked up and cast.
    view = finder.findRequiredView(source, R.id.silentComputerText, "field 'silentComputerText'");
    target.silentComputerText = finder.castView(view, R.id.silentComputerText, "field 'silentComputerText'");
    view = finder.findRequiredView(source, R.id.connectionText, "field 'connectionTextView' and method 'onConnectionTextClicked'");
    target.connectionTextView = finder.castView(view, R.id.connectionText, "field 'connectionTextView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onConnectionTextClicked(p0); }
    });
    view = finder.findRequiredView(source, R.id.connectionWrapper, "field 'connectionWrapper'");
    target.connectionWrapper = finder.castView(view, R.id.connectionWrapper, "field 'connectionWrapper'");
    view = finder.findRequiredView(source, R.id.launchDestroyBtnWrapper, "field 'launchWrapper'");
    target.launchWrapper = finder.castView(view, R.id.launchDestroyBtnWrapper, "field 'launchWrapper'");
    view = finder.findRequiredView(source, R.id.launchSilentComputerBtn, "field 'launchSilentComputerBtn' and method 'onLaunchDisposableComputerButtonClicked'");
    target.launchSilentComputerBtn = finder.castView(view, R.id.launchSilentComputerBtn, "field 'launchSilentComputerBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onLaunchDisposableComputerButtonClicked(p0); }
    });
    view = finder.findRequiredView(source, R.id.destroySilentComputerBtn, "field 'destroySilentComputerBtn' and method 'onStopDisposableComputerButtonClicked'");
    target.destroySilentComputerBtn = finder.castView(view, R.id.destroySilentComputerBtn, "field 'destroySilentComputerBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onStopDisposableComputerButtonClicked(p0); }
    });
    view = finder.findRequiredView(source, R.id.silentlyLogo, "field 'silentlyLogo'");
    target.silentlyLogo = finder.castView(view, R.id.silentlyLogo, "field 'silentlyLogo'");
    view = finder.findRequiredView(source, R.id.silentlyName, "field 'silentlyName'");
    target.silentlyName = finder.castView(view, R.id.silentlyName, "field 'silentlyName'");
    view = finder.findRequiredView(source, R.id.invisibleInfoWrapper, "field 'invisibleInfoWrapper'");
    target.invisibleInfoWrapper = finder.castView(view, R.id.invisibleInfoWrapper, "field 'invisibleInfoWrapper'");
    view = finder.findRequiredView(source, R.id.exitPointWrapper, "field 'exitPointWrapper'");
    target.exitPointWrapper = finder.castView(view, R.id.exitPointWrapper, "field 'exitPointWrapper'");
    // castView returns the view typed as the field, here a RecyclerView, so a layout element of
    // another class fails at this cast rather than later in the activity.
    view = finder.findRequiredView(source, R.id.exitPointRecyclerView, "field 'exitPointRecyclerView'");
    target.exitPointRecyclerView = finder.castView(view, R.id.exitPointRecyclerView, "field 'exitPointRecyclerView'");
    view = finder.findRequiredView(source, R.id.exitPointConnectedText, "field 'exitPointConnectedText'");
    target.exitPointConnectedText = finder.castView(view, R.id.exitPointConnectedText, "field 'exitPointConnectedText'");
    view = finder.findRequiredView(source, R.id.bandwidthProgress, "field 'bandwidthProgress'");
    target.bandwidthProgress = finder.castView(view, R.id.bandwidthProgress, "field 'bandwidthProgress'");
    view = finder.findRequiredView(source, R.id.bandwidthUsedText, "field 'bandwidthUsedText'");
    target.bandwidthUsedText = finder.castView(view, R.id.bandwidthUsedText, "field 'bandwidthUsedText'");
    view = finder.findRequiredView(source, R.id.desktopProgress, "field 'desktopProgress'");
    target.desktopProgress = finder.castView(view, R.id.desktopProgress, "field 'desktopProgress'");
    view = finder.findRequiredView(source, R.id.desktopUsedText, "field 'desktopUsedText'");
    target.desktopUsedText = finder.castView(view, R.id.desktopUsedText, "field 'desktopUsedText'");
    view = finder.findRequiredView(source, R.id.billingDaysLeftText, "field 'billingDaysLeftText'");
    target.billingDaysLeftText = finder.castView(view, R.id.billingDaysLeftText, "field 'billingDaysLeftText'");
    view = finder.findRequiredView(source, R.id.billingProgress, "field 'billingProgress'");
    target.billingProgress = finder.castView(view, R.id.billingProgress, "field 'billingProgress'");
  }

  /**
   * Nulls exactly the twenty fields set in bind, in the same order. Listeners already attached to
   * the views are not removed here.
   */
  @Override public void unbind(T target) {
    target.activateConnectionBtn = null;
    target.silentComputerBtn = null;
    target.silentComputerText = null;
    target.connectionTextView = null;
    target.connectionWrapper = null;
    target.launchWrapper = null;
    target.launchSilentComputerBtn = null;
    target.destroySilentComputerBtn = null;
    target.silentlyLogo = null;
    target.silentlyName = null;
    target.invisibleInfoWrapper = null;
    target.exitPointWrapper = null;
    target.exitPointRecyclerView = null;
    target.exitPointConnectedText = null;
    target.bandwidthProgress = null;
    target.bandwidthUsedText = null;
    target.desktopProgress = null;
    target.desktopUsedText = null;
    target.billingDaysLeftText = null;
    target.billingProgress = null;
  }
}
