/*
 * Lists membership products that can be bought with the user's U-coin balance and lets the user
 * exchange one. When the network is available, build starts ProductTask and UserInfoTask together.
 * ProductTask loads the products and buildProductView adds one clickable item for each.
 * UserInfoTask loads the member status and balance for the title. Tapping an item confirms the
 * price, compares it with the "UB" balance cached in Config, and runs PayMemberTask. PayMemberTask
 * and UserInfoTask both show expiry date, member type and balance in the title and store them in
 * Config. Amounts are integers in U-points, 100 to the U-coin.
 */
package net.calrivo.iuclient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import iU.PayMemberOutPut;
import iU.UbMemberOne;
import iU.UbMemberOutPut;

import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.Convert;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.widget.Navigation;
import net.calrivo.iuclient.widget.view.item.ProductUbItem;

/**
 * 开通/续费会员
 */
public class ProductActivity extends BaseActivity {
    
    LinearLayout productLayout;
    TextView title;
    
    /**
     * Set only by a successful ProductTask, and read only in buildProductView, which runs after it
     * is set.
     */
    UbMemberOne[] products;//以下为数据部分
    
    @Override
    protected void build() {
	setContentView(R.layout.product);
	navigation = (Navigation) findViewById(R.id.navigation);
	productLayout = (LinearLayout) findViewById(R.id.product_layout);
	title = (TextView)findViewById(R.id.product_title);
	
	// Without a network neither task runs, so the product list stays empty and the title keeps its
	// layout text.
	if (NetHelper.state(this, true, null)) {
	    new ProductTask().execute();
	    new UserInfoTask().execute();
	}
	
	super.build();
    }
    
    @Override
    protected void updateView() {
	navigation.title("开通/续费会员");
	super.updateView();
    }
    
    @Override
    protected void bind() {
	
	navigation.function("支付历史", new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Opens the payment history only when the network check passes.
		if (!NetHelper.state(ProductActivity.this, true, null)) {
		    return;
		}
		Intent intent = new Intent(ProductActivity.this,PayhistoryActivity.class);
		startActivity(intent);
	    }
	});
	
	super.bind();
    }
    
    private void buildProductView(){
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	// Margins of 20dp at the sides and 5dp on top are converted to pixels for this screen's
	// density.
	layoutParams.setMargins(Convert.dp2px(this, 20), Convert.dp2px(this, 5), Convert.dp2px(this, 20), 0);
	
	for (int i =0,len = products.length;i<len;i++) {
	    final UbMemberOne product = products[i];
	    // Only products whose userMemberTypeId is 1 get an item; all others are left out of the
	    // list.
	    if(product.userMemberTypeId == 1){
	    ProductUbItem productUbItem = new ProductUbItem(this, product.productName, product.productRate, "U币");
	    productUbItem.setLayoutParams(layoutParams);
	    if(product.userMemberTypeId == 1){
	    productUbItem.setBackgroundResource(R.drawable.bg_product_normal);
	    }else{
		productUbItem.setBackgroundResource(R.drawable.bg_product_yellow);
	    }
	    productUbItem.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	            // The price is split into coins and points: productRate 1250 shows as 12U币50U点,
	            // and 1200 shows as 12U币 because a zero remainder is left out.
	            new AlertDialog.Builder(ProductActivity.this).setTitle("兑换会员").setMessage("消耗"+ product.productRate / 100 + "U币" + (product.productRate % 100 == 0? "" : product.productRate % 100 + "U点")).setPositiveButton("兑换", new DialogInterface.OnClickListener() {
	                
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Checks the cached balance in U-points before calling the server; the
	                    // value is the one last saved by UserInfoTask or PayMemberTask.
	                    if (new Config(ProductActivity.this).getInt("UB") >= product.productRate) {
	                	if (!NetHelper.state(ProductActivity.this, true, null)) {
	                	    return;
	                	}
	                	// Sends the product's functionProductId, not its position in the list.
	                	new PayMemberTask().execute(product.functionProductId);
	                    } else {
	                	Toast.makeText(ProductActivity.this, "您的UB不足,请充值", Toast.LENGTH_LONG).show();
	                    }
	                }
	            }).setNegativeButton("取消", null).show();
	        }
	    });
	    productLayout.addView(productUbItem);            
	    }
	}
	
    }
    
    class ProductTask extends AsyncTask<Void, Void, UbMemberOutPut> {
	ProgressDialog dialog;
	
	@Override
	protected void onPreExecute() {
	    dialog = ProgressDialog.show(ProductActivity.this, null, "正在获取会员产品信息...", true, true);
	    super.onPreExecute();
	}
	
	@Override
	protected UbMemberOutPut doInBackground(Void... params) {
	    final UbMemberOutPut ubMember = new ICE(ProductActivity.this).getMemberInfo();
	    return ubMember;
	}
	
	@Override
	protected void onPostExecute(UbMemberOutPut result) {
	    if (dialog != null && dialog.isShowing()) {
		dialog.dismiss();
	    }
	    if (requestIsNull(result)) {
		return;
	    }
	    if (result.rst) {
		// Items are appended to productLayout, which is not cleared first.
		products = result.ubMemberOneSeqI;
		buildProductView();
	    }else{
		// If the server refuses, the reason is shown and the screen closes, since there is nothing
		// to list.
		Toast.makeText(ProductActivity.this, result.reason, Toast.LENGTH_SHORT).show();
		finish();
	    }
	    super.onPostExecute(result);
	}
    }
    /**
     * 兑换用户选择的会员项
     */
    class PayMemberTask extends AsyncTask<Integer,Void,PayMemberOutPut>{
	/**
	 * The progress dialog blocks the screen while the exchange runs; it is dismissed before the
	 * result is handled.
	 */
	ProgressDialog dialog ;
	@Override
	protected void onPreExecute() {
	    dialog = ProgressDialog.show(ProductActivity.this, null, "请稍后...",true,true);
	    super.onPreExecute();
	}
	@Override
	protected PayMemberOutPut doInBackground(Integer... params) {
	    // The account comes from Config's "account" key, not from getUserAccount.
	    String account = new Config(ProductActivity.this).getString("account");
	    PayMemberOutPut out = new ICE(ProductActivity.this).payMember(account,params[0]);
	    return out;
	}
	
	@Override
	protected void onPostExecute(PayMemberOutPut result) {
	    if (dialog != null && dialog.isShowing()) {
		dialog.dismiss();
	    }
	    // A null result gets a fixed retry message instead of going through requestIsNull.
	    if(result==null){
		Toast.makeText(ProductActivity.this, "兑换会员失败,请稍后再试", Toast.LENGTH_LONG).show();
		
	    }else{
		if(!result.rst){
		    Toast.makeText(ProductActivity.this, result.reason, Toast.LENGTH_LONG).show();
		}else{
			String expDate = result.memberExpDate;
			String name = result.memberName;
			int userMemberTypeId = result.memberTypeId;
			int ub = result.nowUb;
			
			
			// The expiry date is expected as 8 digits, read as year (0–4), month (4–6) and day
			// (6–8); null, any other length, or all zeros means "not a member".
			if (expDate == null || expDate.length() != 8 || expDate.equals("00000000")) {			    
			    expDate = "您还不是会员,赶快加入会员吧";
			} else {
			    expDate = "您的会员到期日期:" + expDate.substring(0, 4) + "年" + expDate.substring(4, 6) + "月" + expDate.substring(6, 8)	+ "日";
			    // Type ids other than 1 and 2 add no member-type line.
			    switch (userMemberTypeId) {
			    case 1:
				expDate += "\n您是普通会员";
				break;
			    case 2:
				expDate += "\n您是金卡会员";
				break;
			    }			    
			}
			
			// The balance always shows both parts: 1205 becomes 12U币5U点, and 1200 becomes 12U币0U点.
			expDate += "\n您的剩余U币:" + ub / 100 + "U币" + ub % 100 + "U点";
			title.setText(expDate);
			
			// Stores the raw server date, not the formatted text. The new UB value is used by the
			// next price check.
			SharedPreferences.Editor edit = new Config(ProductActivity.this).edit();
			edit.putString("expdate", result.memberExpDate);
			edit.putString("user_name", name);
			edit.putInt("user_member_type_id", userMemberTypeId);
			edit.putInt("UB", ub);
			edit.commit();
		}
	    }
	    super.onPostExecute(result);
	}
	    
    }
    /**
     * 获得用户会员信息
     */
    class UserInfoTask extends AsyncTask<Void,Void,PayMemberOutPut>{
	
	/**
	 * With no stored account, no request is sent and the null result gives the failure toast.
	 */
	@Override
	protected PayMemberOutPut doInBackground(Void... params) {
	    PayMemberOutPut out = null;
	    String account = new Config(ProductActivity.this).getString("account");
	    if(account != null){
		out = new ICE(ProductActivity.this).getUserUbMemIfo(account);
	    }
	    return out;
	}
	
	@Override
	protected void onPostExecute(PayMemberOutPut result) {
	    if(result==null){
	    	Toast.makeText(ProductActivity.this, "获取用户信息失败,请稍后再试", Toast.LENGTH_SHORT).show();
			
	    }else{
	    	if(!result.rst){
	    		Toast.makeText(ProductActivity.this, result.reason, Toast.LENGTH_SHORT).show();
	    	}else{
				String expDate = result.memberExpDate;
				String name = result.memberName;
				int userMemberTypeId = result.memberTypeId;
				int ub = result.nowUb;
				
				
				if (expDate == null || expDate.length() != 8 || expDate.equals("00000000")) {			    
				    expDate = "您还不是会员,赶快加入会员吧";
				} else {
				    expDate = "您的会员到期日期:" + expDate.substring(0, 4) + "年" + expDate.substring(4, 6) + "月" + expDate.substring(6, 8)	+ "日";
				    switch (userMemberTypeId) {
				    case 1:
					expDate += "\n您是普通会员";
					break;
				    case 2:
					expDate += "\n您是金卡会员";
					break;
				    }			    
				}
				
				// Same split as in PayMemberTask: coins are ub / 100 and points are the remainder.
				expDate += "\n您的剩余U币:" + ub / 100 + "U币" + ub % 100 + "U点";
				title.setText(expDate);
				
				// Refreshes the cached values, so the "UB" balance used by the price check matches
				// the server.
				SharedPreferences.Editor edit = new Config(ProductActivity.this).edit();
				edit.putString("expdate", result.memberExpDate);
				edit.putString("user_name", name);
				edit.putInt("user_member_type_id", userMemberTypeId);
				edit.putInt("UB", ub);
				edit.commit();
	    	}				
	    }
	    super.onPostExecute(result);
	}
	    
    }
}
