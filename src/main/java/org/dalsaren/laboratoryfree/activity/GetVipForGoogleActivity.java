/*
 * Lists products that can be bought with leaf coins and buys one when the user's cached balance
 * covers its price. onCreate reads the intent flag, looks up views, sets up the RecyclerView with
 * a thin grey divider, binds the item listener and then requests the product list, whose reply
 * goes to the adapter. A tap on a leaf-coin product either calls purchase, which updates and saves
 * the cached login and VIP info from the reply, or opens a dialog that leads to
 * GetLeafCoinActivity. Both requests reuse one ProgressDialog field.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.adapter.VipProductAdapter;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.dalsaren.laboratoryfree.bean.ProductInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.view.LaboratoryDialog;

/**
 * 点我成为VIP界面
 */
public class GetVipForGoogleActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout backLayout;
	private TextView coinText;
	private RecyclerView productList;

	private VipProductAdapter adapter;
	/**
	 * Read from the isVpnRun extra; false when the extra is absent.
	 */
	private boolean vpnRun;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_vip);

		StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
		vpnRun = getIntent().getBooleanExtra("isVpnRun", false);
		findViews();
		initList();
		bindListeners();
		// Runs last, so the adapter and its listener exist when the products arrive.
		loadProducts();
	}

	private void findViews() {
		backLayout = findViewById(R.id.get_vip_back_rl);
		coinText = findViewById(R.id.get_vip_coin_tv);
		productList = findViewById(R.id.get_vip_list_rv);
	}

	/**
	 * The coin text comes from the cached login info; purchase updates it again after a successful buy.
	 */
	private void initList() {
		coinText.setText(laboratoryApp.getLoginInfo().getMemberInfo().getLeafCoin() + "");
		adapter = new VipProductAdapter(context);

		productList.setLayoutManager(new LinearLayoutManager(context));
		productList.setAdapter(adapter);

		// The paint and height are created once and captured by the decoration below.
		final Paint paint = new Paint();
		paint.setColor(Color.rgb(240, 240, 240));
		final int dividerHeight = AppUtil.dp2px(context, 0.5f);

		productList.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Reserves dividerHeight pixels under every item for the line drawn in onDraw.
				outRect.set(0, 0, 0, dividerHeight);
			}

			@Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDraw(c, parent, state);
				int childCount = parent.getChildCount();
				// Draws one strip per visible child, from x 0 to the child's right edge, in the
				// gap reserved below it.
				for (int i = 0; i < childCount; i++) {
					View child = parent.getChildAt(i);
					int left = 0;
					int top = child.getBottom();
					int right = child.getRight();
					int bottom = top + dividerHeight;
					c.drawRect(left, top, right, bottom, paint);
				}
			}
		});
	}

	private void bindListeners() {
		backLayout.setOnClickListener(this);
		adapter.setListener(new VipProductAdapter.VipItemClickListener() {
			@Override public void onItemClick(int position) {
				final ProductInfo info = adapter.getProducts().get(position);
				// Only products with moneyType 0 respond to a tap; other types do nothing here.
				if (info.getMoneyType() == 0) {
					// Equal values count as enough: a price of 100 with a balance of 100 goes to
					// purchase.
					if (info.getProductReallyPrice() <= laboratoryApp.getLoginInfo().getMemberInfo().getLeafCoin()) {
						purchase(info);
					} else {
						LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(context);
						builder.setMessage("绿叶币数量不足，签到和每日任务可快速获取绿叶币");

						builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.setPositiveButton("获取绿叶币", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(context, GetLeafCoinActivity.class);
								startActivity(intent);
							}
						});

						// The dialog can only be closed through one of its two buttons.
						builder.setCancelable(false);
						builder.show();
					}
				}
			}
		});
	}

	/**
	 * 购买
	 */
	public void purchase(final ProductInfo info) {
		// Sends the user id and product id; the reply stays a raw string until onSuccess parses
		// it.
		HttpRequest.forUrl(ServerConfig.buyLeafCoinProductUrl).setLogName("绿叶币购买服务").addParam("userId",
				laboratoryApp.getLoginInfo().getMemberInfo().getUserId()).addParam("productId", info.getProductId())
				.execute(new RequestCallback() {

					@Override public Object runInBackground(String result) {

						return result;
					}

					@Override public void onPrepare() {
						super.onPrepare();
						progressDialog = ProgressDialog.show(context, null, "购买加载中，请稍后...");
					}

					@Override public void onSuccess(Object data) {
						String result = (String) data;
						Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
						JSONObject jsonObject = JSON.parseObject(result);
						List<ProxyServerInfo> freeProxyServers = JsonUtil.parseList(jsonObject.getString("freeServerInfos"), ProxyServerInfo.class);
						List<ProxyServerInfo> vipProxyServers = JsonUtil.parseList(jsonObject.getString("vipServerInfos"), ProxyServerInfo.class);
						// Both server lists are passed to AppUtil.sortProxyServers together in one
						// call.
						AppUtil.sortProxyServers(freeProxyServers, vipProxyServers);
						MemberInfo memberInfo = JsonUtil.parseObject(jsonObject.getString("memberInfo"), MemberInfo.class);

						// The cached member info is replaced before the whole login info is
						// serialised, so the saved copy has the new balance and VIP data.
						laboratoryApp.getLoginInfo().setMemberInfo(memberInfo);
						coinText.setText(memberInfo.getLeafCoin() + "");

						AppUtil.saveLoginInfo(context, memberInfo.getUserId(), JSON.toJSONString(laboratoryApp.getLoginInfo()));
						// VIP dates are stored together with the server time cached in the login info.
						AppUtil.saveVipInfo(memberInfo.getVipStartTime(), memberInfo.getVipEndTime(),
								laboratoryApp.getLoginInfo().getServerTime(), memberInfo.getVipType());
					}

					@Override public void onFinish() {
						super.onFinish();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					@Override public void onFailure() {

					}
				});
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_vip_back_rl:
			this.finish();
			break;

		default:
			break;
		}
	}

	private void loadProducts() {
		HttpRequest.forUrl(ServerConfig.productListUrl).setLogName("产品列表").execute(new RequestCallback() {

			@Override public Object runInBackground(String result) {
				JSONObject jsonObject = JSON.parseObject(result);
				// Only the productList field of the reply is parsed, and this happens in the
				// background step.
				return JsonUtil.parseList(jsonObject.getString("productList"), ProductInfo.class);
			}

			@Override public void onPrepare() {
				super.onPrepare();
				progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后...");
			}

			@Override public void onSuccess(Object data) {
				// The unchecked cast depends on runInBackground having returned a list of
				// ProductInfo.
				adapter.addProducts((List<ProductInfo>) data);
			}

			@Override public void onFinish() {
				super.onFinish();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override public void onFailure() {

			}
		});
	}
}
