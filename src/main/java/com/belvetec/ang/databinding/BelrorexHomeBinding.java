/*
 * Gives typed access to the views of the belrorex_home layout. Both inflate methods inflate the
 * layout and pass its root to bind. bind looks up each required child by ID, in a fixed order. It
 * returns a binding only when every lookup succeeds; otherwise it throws NullPointerException
 * naming the first ID not found. The root view is not looked up by ID: it is the view passed to
 * bind, cast to FrameLayout, and it is held both privately for getRoot and in the public root
 * field.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Holds every view of belrorex_home, each looked up once in bind, so callers read fields instead of
 * repeating findViewById.
 */
public final class BelrorexHomeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same object here and in the public root field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button all;

  @NonNull
  public final ImageView background;

  @NonNull
  public final TextView brandLogo;

  @NonNull
  public final Button connect;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView detail;

  @NonNull
  public final Button pay;

  @NonNull
  public final TextView paymentStatus;

  @NonNull
  public final TextView ping;

  @NonNull
  public final Button refresh;

  /**
   * Not found by ID: bind casts the view it was given, so this is always the same object as
   * rootView.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final Button selected;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView subscription;

  @NonNull
  public final TextView traffic;

  @NonNull
  public final ImageButton whatsapp;

  private BelrorexHomeBinding(@NonNull FrameLayout rootView, @NonNull Button all,
      @NonNull ImageView background, @NonNull TextView brandLogo, @NonNull Button connect,
      @NonNull LinearLayout content, @NonNull TextView detail, @NonNull Button pay,
      @NonNull TextView paymentStatus, @NonNull TextView ping, @NonNull Button refresh,
      @NonNull FrameLayout root, @NonNull Button selected, @NonNull TextView status,
      @NonNull TextView subscription, @NonNull TextView traffic, @NonNull ImageButton whatsapp) {
    this.rootView = rootView;
    this.all = all;
    this.background = background;
    this.brandLogo = brandLogo;
    this.connect = connect;
    this.content = content;
    this.detail = detail;
    this.pay = pay;
    this.paymentStatus = paymentStatus;
    this.ping = ping;
    this.refresh = refresh;
    this.root = root;
    this.selected = selected;
    this.status = status;
    this.subscription = subscription;
    this.traffic = traffic;
    this.whatsapp = whatsapp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelrorexHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout is inflated without parent layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelrorexHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the view by hand, because an attaching inflate
    // returns the parent rather than the layout root that bind needs.
    View root = inflater.inflate(R.layout.belrorex_home, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelrorexHomeBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it holds the ID that failed, which the error
    // message reports.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below; the return inside
    // runs only if all fifteen lookups succeed.
    missingId: {
      id = R.id.all;
      Button all = ViewBindings.findChildViewById(rootView, id);
      if (all == null) {
        break missingId;
      }

      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.brand_logo;
      TextView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.connect;
      Button connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.pay;
      Button pay = ViewBindings.findChildViewById(rootView, id);
      if (pay == null) {
        break missingId;
      }

      id = R.id.payment_status;
      TextView paymentStatus = ViewBindings.findChildViewById(rootView, id);
      if (paymentStatus == null) {
        break missingId;
      }

      id = R.id.ping;
      TextView ping = ViewBindings.findChildViewById(rootView, id);
      if (ping == null) {
        break missingId;
      }

      id = R.id.refresh;
      Button refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      // The root is the passed view itself; a view that is not a FrameLayout throws
      // ClassCastException here, not NullPointerException.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.selected;
      Button selected = ViewBindings.findChildViewById(rootView, id);
      if (selected == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.subscription;
      TextView subscription = ViewBindings.findChildViewById(rootView, id);
      if (subscription == null) {
        break missingId;
      }

      id = R.id.traffic;
      TextView traffic = ViewBindings.findChildViewById(rootView, id);
      if (traffic == null) {
        break missingId;
      }

      id = R.id.whatsapp;
      ImageButton whatsapp = ViewBindings.findChildViewById(rootView, id);
      if (whatsapp == null) {
        break missingId;
      }

      return new BelrorexHomeBinding((FrameLayout) rootView, all, background, brandLogo, connect,
          content, detail, pay, paymentStatus, ping, refresh, root, selected, status, subscription,
          traffic, whatsapp);
    }
    // Turns the numeric ID into its resource name, for example a missing ping view is reported by
    // its name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
