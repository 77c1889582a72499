/*
 * Shows a promotion screen whose buttons each open a sharing, social or store target. `onCreate`
 * hides the action bar, inflates the layout, passes the container to `StoreConfig.setup` and
 * registers this activity as the click listener for six button ids. `onClick` picks the action by
 * view id, then shows a toast and closes the screen, so one tap ends the activity.
 */
package fr.belrebex.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.Random;

import app.main.LayoutIds;
import app.main.ResourceIds;
import app.main.ViewIds;
import store.StoreConfig;

public class PromoActivity extends Activity implements View.OnClickListener {
  
  private Random random = new Random();
  
  @Override
  public void onClick(View view) {
    if (view.getId() == ResourceIds.promo_mobilive) {
      SocialLinks.openMobiLive(this, SocialLinks.getSubject(this), SocialLinks.getMessage(this));
    } else if (view.getId() == ResourceIds.promo_fbdiamond) {
      SocialLinks.openFbDiamond(this);
    } else if (view.getId() == ResourceIds.promo_mobishare) {
      SocialLinks.openMobiShare(this, SocialLinks.getSubject(this), SocialLinks.getMessage(this));
    } else if (view.getId() == ResourceIds.promo_mobifive) {
      SocialLinks.openMobiFive(this);
    } else if (view.getId() == ResourceIds.promo_sdupgrade) {
      // Passing null here and the app's own package name on the next branch sends the two buttons
      // to different store destinations through the same helper.
      InfoActivity.market(this, null);
    } else if (view.getId() == ResourceIds.promo_mobirate) {
      InfoActivity.market(this, getPackageName());
    }
    // The toast and `finish` run after any click that reaches this listener, even one whose id
    // matched no branch.
    Toast.makeText(this, ResourceIds.promo_toast, Toast.LENGTH_LONG).show();
    finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    setContentView(LayoutIds.promo_layout);
    final View container = findViewById(ViewIds.promo_container);
    StoreConfig.setup(container);
    // These ids must match the branches in `onClick`. If the layout lacks any of them,
    // `findViewById` returns null and the loop throws.
    int[] buttonIds = {ResourceIds.promo_mobilive, ResourceIds.promo_fbdiamond, ResourceIds.promo_mobishare,
        ResourceIds.promo_mobifive, ResourceIds.promo_sdupgrade, ResourceIds.promo_mobirate};
    for (int id : buttonIds) {
      findViewById(id).setOnClickListener(this);
    }
  }
}
