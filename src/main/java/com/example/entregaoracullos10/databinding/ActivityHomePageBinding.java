/*
 * Binds the drawer shell layout: the root is the DrawerLayout itself and the nav_view child is a
 * NavigationView. The app_bar_home_page child is wrapped in its own AppBarHomePageBinding, so its
 * views are reached through that nested object. bind resolves the two children in order and throws
 * a NullPointerException naming the first one missing.
 */
package com.example.entregaoracullos10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.entregaoracullos10.R;
import com.google.android.material.navigation.NavigationView;

/**
 * View binding do shell principal (drawer).
 * Expoe appBarHomePage, drawerLayout e navView pro Activity usar
 * sem ter que findViewById tudo na mao.
 */
public final class ActivityHomePageBinding implements ViewBinding {
  /**
   * Same object as the public drawerLayout field; both are the root passed to bind.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarHomePageBinding appBarHomePage;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navView;

  private ActivityHomePageBinding(@NonNull DrawerLayout rootView,
      @NonNull AppBarHomePageBinding appBarHomePage, @NonNull DrawerLayout drawerLayout,
      @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.appBarHomePage = appBarHomePage;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_home_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomePageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The app bar is fetched as a plain View and handed to AppBarHomePageBinding.bind, so the
      // nested binding is built from that subtree only.
      id = R.id.app_bar_home_page;
      View appBarHomePage = ViewBindings.findChildViewById(rootView, id);
      if (appBarHomePage == null) {
        break missingId;
      }
      AppBarHomePageBinding binding_appBarHomePage = AppBarHomePageBinding.bind(appBarHomePage);

      // The drawer is the root itself rather than a child, so no lookup is needed and it can never
      // trigger the missing-view error. A root of another type throws ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new ActivityHomePageBinding((DrawerLayout) rootView, binding_appBarHomePage,
          drawerLayout, navView);
    }
    // id is either app_bar_home_page or nav_view, whichever lookup failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
