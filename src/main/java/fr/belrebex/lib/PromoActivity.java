package fr.belrebex.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.Random;

import common.LayoutIds;
import app.main.ResourceIds;
import common.ViewIds;
import store.StoreConfig;

public class PromoActivity extends Activity implements View.OnClickListener {
  
  private Random random = new Random();
  
  @Override
  public void onClick(View view) {
    if (view.getId() == ResourceIds.promo_mobilive) {
      Social.openMobiLive(this, Social.getSubject(this), Social.getMessage(this));
    } else if (view.getId() == ResourceIds.promo_fbdiamond) {
      Social.openFbDiamond(this);
    } else if (view.getId() == ResourceIds.promo_mobishare) {
      Social.openMobiShare(this, Social.getSubject(this), Social.getMessage(this));
    } else if (view.getId() == ResourceIds.promo_mobifive) {
      Social.openMobiFive(this);
    } else if (view.getId() == ResourceIds.promo_sdupgrade) {
      InfoActivity.market(this, null);
    } else if (view.getId() == ResourceIds.promo_mobirate) {
      InfoActivity.market(this, getPackageName());
    }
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
    int orientation = getResources().getConfiguration().orientation;
    // Both orientations end in a NullPointerException.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      throw null;
    }
    throw null;
  }
}
