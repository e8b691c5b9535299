package com.b.chart;

import android.content.SharedPreferences;

import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.chart.data.PacketField;
import com.garsanex.chart.data.QuoteResponse;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.AuthResult;
import com.garsanex.model.Callback;
import com.garsanex.model.Column;
import com.garsanex.model.Header;
import com.garsanex.chart.model.InfoListRequest;
import com.garsanex.model.InfoRequest;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.OrderBook;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.QuotePacket;
import com.garsanex.model.QuoteRecord;
import com.garsanex.model.RequestHeader;
import com.lorsaren.AppLayout;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import java.util.ArrayList;
import java.util.Vector;

public class QuoteManager {
	
	public static QuoteManager instance;
	public KLineData currentQuote = null;
    public int state = 0;
	public QuoteHandler quoteHandler;
	public QuoteController controller = null;
	public PagingState heartbeatHandler;
	public ConnectionState chartModule;
	public String accountCode = null;
	public AuthInfo userInfo = null;
	public QuoteRecord[] dealRecords = null;
	public String lastError = "";
	public String deptName = "";
	public String contractCode = null;
	public boolean isOnline;
	public boolean isSubscribed;
	public String[] extraStrings = null;
	public String detailText = "";
	public String accountId = "";
	public int currentIndex = 0;
	public Vector pendingQueue = new Vector();
	public short lastCode = 0;
	public byte byteField = 0;
	public int offset = 0;
	public int productCode = 0;
    public String[] codeNames = null;
	public Column [] blocks = null;
	public Column block = null;
	public OrderBook[] bindings;
	private QuoteRecord[] primaryResults;
	private QuoteRecord[] secondaryGroup;
	private QuoteRecord[] failedRecords;
	public String[] columnTitles;
	public ArrayList history;
    public String infoId;
    public QuoteRecord[] quoteRecords;
    int sessionId;
    public final void loadNonZeroIds() {
        if (history == null) {
            history = new ArrayList();
            int index = 0;
            if (AppConfig.getInstance().productFilter.ids != null) {
            	index = AppConfig.getInstance().productFilter.ids.length;
            }

            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    if (AppConfig.getInstance().productFilter.ids[i] != 0) {
                        history.add(Integer.valueOf(AppConfig.getInstance().productFilter.ids[i]));
                    }
                }
            }
        }
    }
	
	public final void removeSelfStock(boolean delete) {
		if (!AppConfig.isConnected) {
			MessageBox.show("操作失败，系统正在重连请稍候操作...");
			return;
		}
		KLineData current =getCurrentRecord();
		if (current != null) {
			int position = -1;
			int size=pendingQueue.size();
			for (int i = 0; i < size; i++) {
				KLineData kLineData = (KLineData) pendingQueue.elementAt(i);
				if (current.key.sameAs(kLineData.key)) {
					position = i;
					break;
				}
			}
			if (!delete) {
				if (position >= 0) {
					pendingQueue.removeElementAt(position);
					if (sendItemList(true)) {
						MessageBox.show("删除自选成功", 868);
					}
				}
			} else {
				if (position >= 0) {
					pendingQueue.removeElementAt(position);
					boolean ret = sendItemList(true);
					heartbeatHandler.refresh(8888);
					boolean flag;
					if (pendingQueue.size() > 0) {
						if (pendingQueue.size() % (heartbeatHandler.pageSize - 1) == 0) {
							if (heartbeatHandler.pageIndex != 0) {
								heartbeatHandler.pageIndex--;
								heartbeatHandler.scrollFlag = 1;
							}
						}
						refreshList(true);
						flag = ret;
					} else {
						heartbeatHandler.selection = null;
						MessageBox.show("您当前自选为空，返回主界面！");
						JMarketView.instance.navigator.backToMain();
						return;
					}
					if (flag) {
						currentQuote.update(getCurrentRecord());
					}
				}
			}
		}
	}

	public final boolean applySortType(int type) {
		MessageBox.showDialog(86);
		if (heartbeatHandler != null) {
			if (heartbeatHandler.sorting) {
				heartbeatHandler.endSort(true);
			}
		}
		offset = type;
		Column column = new Column();
		if (type == -2) {
			column.type = AppConfig.mainContractMarket;
			column.name = "主力行情";
			column.marketCode = AppConfig.mainContractCode;
		} else {
			if (heartbeatHandler.customGroup) {
				column.type = 2;
				column.name = JMarketView.instance.getGroupTitle();
				column.marketCode = (short) productCode;
				column.code = (short) productCode;
			} else {
				column = (Column) blocks[type];
			}
		}
		byteField = (byte) column.type;
		block= new Column();
		block.copyFrom(column);
		if (block.type == 1) {
			productCode = block.code;
		} else {
			productCode = block.marketCode;
		}
		KeyRecord keyRecord = ProductRegistry.getInstance().find(productCode);
		if (bindings != null && !heartbeatHandler.customGroup) {
			int size2 = bindings.length;
			ArrayList itemList = new ArrayList();
			for (int currentPos2 = 0; currentPos2 < size2; currentPos2++) {
				if (bindings[currentPos2].code == lastCode) {
					itemList.add(bindings[currentPos2]);
				}
			}
			JMarketView.instance.setBindings(itemList);
		}
		byte field = (byte) 0;
		if (keyRecord != null) {
			field = (byte) keyRecord.priceType;
		}
		if (type == -2) {
			field = 11;
		}
		if (heartbeatHandler != null) {
			heartbeatHandler.setPriceType(field);
		}
		sendRecordSet((Callback) null);

		state = 34816;
		heartbeatHandler.displayMode = 1;
		if (heartbeatHandler != null) {
			if (heartbeatHandler.sorting) {
				lastCode = column.code;
				System.out.println("============\u6392\u5e8f\u567c\u567c\u556a\u556a\u7830\u7830\u7830==============");
			}
		}
		heartbeatHandler.loaded = false;
		heartbeatHandler.sortDirection = 1;
		heartbeatHandler.sortColumn = -2;
		heartbeatHandler.needsRedraw = true;
		heartbeatHandler.sorting = false;
		heartbeatHandler.resetSort();
		heartbeatHandler.layoutRows();
		if (type == -2) {
			return sendOrderRequest(AppConfig.mainContractCode,
					(byte) AppConfig.mainContractMarket, 0,
					AppLayout.rowCount);
		} else {
			return sendOrderRequest(column.code,
					byteField,
					(heartbeatHandler.pageIndex * AppLayout.pageRows) +
                            heartbeatHandler.rowOffset, 
                            AppLayout.rowCount);
		}
	}
	// 批量请求
	public final boolean requestQuotes(String[] codes, boolean toggle) {
		isSubscribed = true;
		int size = 0;
		if (codes == null) {
			size = columnTitles.length;
			codes = new String[size];
			for (int i = 0; i < size; i++) {
				codes[i] = new String(columnTitles[i]);
			}
		} else {
			size = codes.length;
			columnTitles  = new String[size];
			for (int i = 0; i < size; i++) {
				columnTitles[i] = new String(codes[i]);
			}
		}
		cancelPolling();
		try {
			QuotePacket reqFrame = new QuotePacket(size);
			reqFrame.header = new Header();
			reqFrame.header.request.command = 154;
			reqFrame.header.request.session = sessionId;
			reqFrame.header.length = reqFrame.bodyLength() + 15;
			int batchtype = (int) '5';
			if (toggle) {
			batchtype = (int) '%';
			}
			for (int i = 0; i < size; i++) {
			reqFrame.items[i].type = (byte) batchtype;
			byte[] code1 = codes[i].getBytes();
			int size2 = code1.length;
			for (int j = 0; j < size2; j++) {
			reqFrame.items[i].code[j] = code1[j];
			}
			}
			if (AppConfig.networkOn) {
			boolean ret = sendPacket(reqFrame);
			return ret;
			} else {
			return true;
			}
			} catch (Exception e) {
			e.printStackTrace();
			}
			return false;
		
	}
    public final boolean requestInfo(String infoId) {
        boolean bRet = true;
        if (infoId == null) {
            bRet = false;
        } else {
            this.infoId = infoId;
            PacketBuilder builder = new PacketBuilder(11);
            builder.put("InfoID", this.infoId);
            builder.put("Count", "1000");
            builder.put("Begin", "0");
            InfoListRequest pack = new InfoListRequest();
            pack.header = new Header();
            pack.body = builder.toBytes();
            pack.header.request.command = 602;
            pack.header.request.session = sessionId;
            pack.header.length = pack.body.length + 15;
            pack.header.flag = 1;
            if (AppConfig.networkOn) {
                bRet = sendFrame(pack);
            }
        }
        return bRet;
    }
    public final boolean requestStockSearch(String market, String code, String name, String tradeCode) {
        boolean bRet = true;
        StringBuffer b = new StringBuffer();
        RequestClock.lastRequestTime = System.currentTimeMillis();
        state = 0x7100;
        b.append("4").append('\u0001');
        b.append("0").append('\u0001');
        b.append("0").append('\u0001').append("Market").append('\u0001');
        b.append("Code").append('\u0001').append("Name").append('\u0001');
        b.append("TradeCode").append('\u0001').append(market.trim()).append('\u0001');
        b.append(code.trim()).append('\u0001').append(name.trim()).append('\u0001');
        b.append(tradeCode.trim()).append('\u0001').append('\u0001');
        byte[] body = Codec.encode(b.toString());
        InfoRequest pack = new InfoRequest();
        pack.header = new Header();
        pack.header.length = body.length + 15;
        pack.header.request = new RequestHeader();
        pack.header.request.command = 1002;
        pack.header.request.session = sessionId;
        pack.header.request.subType = 12;
        pack.body = body;
        if (AppConfig.networkOn) {
            bRet = sendInfoRequest(pack);
        }
        return bRet;
    }
    public final boolean handleAuthResponse(byte[] authData, AuthResult authResult) {
        int Compress;
        int OrgLen;
        if (authResult == null) {
            AppConfig.getInstance().authStore.load();
            Compress = AppConfig.getInstance().authStore.compress;
            OrgLen = AppConfig.getInstance().authStore.orgLen;
            authData = AppConfig.getInstance().authStore.authData;
        } else {
            Compress = authResult.compress;
            OrgLen = authResult.orgLen;
            AuthStore store = AppConfig.getInstance().authStore;
            byte savedCompress = authResult.compress;
            int savedOrgLen = authResult.orgLen;
            ContextHelper owner = store.owner;
            String encoded = ContextHelper.encode(authData);
            SharedPreferences.Editor editor = store.owner.context.getSharedPreferences(store.prefsName, 0).edit();
            editor.putString("aryAuthInfo", encoded);
            editor.putInt("iCompress", savedCompress);
            editor.putInt("iOrgLen", savedOrgLen);
            editor.putInt("iClientNetType", store.netType);
            store.compress = savedCompress;
            store.orgLen = savedOrgLen;
            editor.commit();
        }
        AppConfig.getInstance().authStore.authData = null;
        PacketBuilder builder = new PacketBuilder(1);
        byte[] decoded = PacketBuilder.decode(authData, authData.length);
        if ((Compress & 15) > 0) {
            decoded = Codec.decompress(decoded, OrgLen);
        }
        builder.parse(decoded);
        this.userInfo = new AuthInfo();

        {
            AuthInfo _userInfo = this.userInfo;
            PacketField[] items = builder.fields;
            for (int len = items.length, i = 0; i < len; ++i) {
                if (items[i].key.equals("AuthID")) {
                    _userInfo.authId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Se")) {
                    _userInfo.session = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("ID")) {
                    _userInfo.userId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Gp")) {
                    _userInfo.groupId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("GpN")) {
                    _userInfo.groupName = items[i].value;
                } else if (items[i].key.equals("Ol")) {
                    _userInfo.onlineLevel = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Mx")) {
                    _userInfo.maxCount = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("De")) {
                    _userInfo.description = items[i].value;
                } else if (items[i].key.equals("Org")) {
                    _userInfo.orgId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("OrgN")) {
                    _userInfo.orgName = items[i].value;
                } else if (items[i].key.equals("Pro")) {
                    _userInfo.productId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("SubPro")) {
                    _userInfo.subProductId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Pron")) {
                    _userInfo.productName = items[i].value;
                } else if (items[i].key.equals("Ver")) {
                    _userInfo.version = items[i].value;
                } else if (items[i].key.equals("TT")) {
                    _userInfo.tradeTime = items[i].value;
                } else if (items[i].key.equals("upAd")) {
                    _userInfo.upgradeAddress = items[i].value;
                } else if (items[i].key.equals("MinVer")) {
                    _userInfo.minVersion = items[i].value;
                } else if (items[i].key.equals("Tp")) {
                    _userInfo.tip = items[i].value;
                } else if (items[i].key.equals("Tk")) {
                    _userInfo.token = items[i].value;
                } else if (items[i].key.equals("VT")) {
                    _userInfo.validTime = items[i].value;
                } else if (items[i].key.equals("PH")) {
                    _userInfo.phone = items[i].value;
                } else if (items[i].key.equals("Sver")) {
                    _userInfo.serverVersion = items[i].value;
                } else if (items[i].key.equals("CN")) {
                    _userInfo.netType = items[i].value;
                } else if (items[i].key.equals("CNN")) {
                    _userInfo.netTypeName = items[i].value;
                }
            }
        }

        if (this.userInfo.serverVersion.equals("1")) {
            AppConfig.getInstance().authStore.netType = Integer.valueOf(this.userInfo.netType);
            AppConfig.serverVersionFlag = 1;
        }

        this.contractCode = this.userInfo.upgradeAddress;
        this.accountCode = this.userInfo.version;
        this.deptName = this.userInfo.description;
        this.lastError = this.userInfo.orgName;
        AppConfig.version = this.userInfo.version;
        AppConfig.upgradeUrl = this.userInfo.upgradeAddress;
        QuoteRecord currentRecord = null;

        this.quoteRecords = builder.records;

        QuoteRecord[] quoteRecords = this.quoteRecords;
        String currentQuotes = this.userInfo.netType;
        int len = quoteRecords.length;
        int i = 0;
        Vector candidates = new Vector();
        while (i < len) {
            if (quoteRecords[i].kind.equals("QT")) {
                candidates.addElement(quoteRecords[i]);
            }

            ++i;
        }

        len = candidates.size();
        if (len > 0) {
            this.dealRecords = new QuoteRecord[len];
            i = 0;
            while (i < len) {
                this.dealRecords[i] = (QuoteRecord) candidates.elementAt(i);
                ++i;
            }

            int lineType = -1;
            if (currentQuotes != null && !"".equals(currentQuotes) && Codec.isNumber(currentQuotes)) {
                lineType = Integer.valueOf(currentQuotes).intValue();
            }

            if (lineType != 1 && lineType != 2 && lineType != 3 && lineType != -1) {
                lineType = 1;
            }

            AppConfig.getInstance().serverSettings.load();
            AppConfig.serverLine = AppConfig.getInstance().serverSettings.serverLine;
            ArrayList group1 = new ArrayList();
            ArrayList group2 = new ArrayList();
            ArrayList group3 = new ArrayList();
            ArrayList merged = new ArrayList();
            for (int i2 = 0; i2 < len; ++i2) {
                QuoteRecord dealRecord2 = (QuoteRecord) candidates.elementAt(i2);
                float load = ((float) Integer.valueOf(dealRecord2.usage).intValue()) / Integer.valueOf(dealRecord2.capacity).intValue();
                // servers that are not full, grouped by line
                boolean defaultGroup = load >= 1.0F ? false : true;
                int currentDate = Integer.parseInt(dealRecord2.line);
                if (defaultGroup) {
                    if (currentDate == 1) {
                        group1.add(dealRecord2);
                    } else if (currentDate == 2) {
                        group2.add(dealRecord2);
                    } else if (currentDate == 3) {
                        group3.add(dealRecord2);
                    } else {
                        group1.add(dealRecord2);
                    }
                }
            }

            int size1 = group1.size();
            int size2 = group2.size();
            int size3 = group3.size();
            this.primaryResults = (QuoteRecord[]) group1.toArray(new QuoteRecord[size1]);
            this.secondaryGroup = (QuoteRecord[]) group2.toArray(new QuoteRecord[size2]);
            this.failedRecords = (QuoteRecord[]) group3.toArray(new QuoteRecord[size3]);
            this.primaryResults = prepareBars(this.primaryResults, lineType);
            this.secondaryGroup = prepareBars(this.secondaryGroup, lineType);
            this.failedRecords = prepareBars(this.failedRecords, lineType);
            // the preferred line goes first, the other two lines are interleaved after it
            if (lineType == 1 || lineType == -1) {
                for (int j = 0; j < size1; ++j) {
                    merged.add(this.primaryResults[j]);
                }

                int pairs;
                if (size2 > size3) {
                    pairs = size3;
                } else {
                    pairs = size2;
                }

                if (AppConfig.serverLine == 3) {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.failedRecords[k]);
                        merged.add(this.secondaryGroup[k]);
                    }
                } else {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.secondaryGroup[k]);
                        merged.add(this.failedRecords[k]);
                    }
                }

                for (int k = 0; k < Math.abs(size2 - size3); ++k) {
                    if (pairs == size2) {
                        merged.add(this.failedRecords[pairs + k]);
                    } else {
                        merged.add(this.secondaryGroup[pairs + k]);
                    }
                }
            } else if (lineType == 2) {
                for (int j = 0; j < size2; ++j) {
                    merged.add(this.secondaryGroup[j]);
                }

                int pairs;
                if (size1 > size3) {
                    pairs = size3;
                } else {
                    pairs = size1;
                }

                if (AppConfig.serverLine == 3) {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.failedRecords[k]);
                        merged.add(this.primaryResults[k]);
                    }
                } else {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.primaryResults[k]);
                        merged.add(this.failedRecords[k]);
                    }
                }

                for (int k = 0; k < Math.abs(size1 - size3); ++k) {
                    if (pairs == size3) {
                        merged.add(this.primaryResults[pairs + k]);
                    } else {
                        merged.add(this.failedRecords[pairs + k]);
                    }
                }
            } else if (lineType == 3) {
                for (int j = 0; j < size3; ++j) {
                    merged.add(this.failedRecords[j]);
                }

                int pairs;
                if (size2 > size1) {
                    pairs = size1;
                } else {
                    pairs = size2;
                }

                if (AppConfig.serverLine == 2) {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.secondaryGroup[k]);
                        merged.add(this.primaryResults[k]);
                    }
                } else {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.primaryResults[k]);
                        merged.add(this.secondaryGroup[k]);
                    }
                }

                for (int k = 0; k < Math.abs(size2 - size1); ++k) {
                    if (pairs == size2) {
                        merged.add(this.primaryResults[pairs + k]);
                    } else {
                        merged.add(this.secondaryGroup[pairs + k]);
                    }
                }
            }

            this.dealRecords = (QuoteRecord[]) merged.toArray(new QuoteRecord[merged.size()]);

            candidates.removeAllElements();
            currentRecord = this.dealRecords.length > 0 ? this.dealRecords[0] : null;
        }

        boolean bsuccess = false;
        if (currentRecord == null) {
            MessageBox.show("\u5f53\u524d\u7ebf\u4e0a\u670d\u52a1\u5668\u5747\u4e0d\u80fd\u63d0\u4f9b\u60a8\u7684\u6570\u636e\u670d\u52a1\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", 85);
            bsuccess = false;
        } else {
        	PacketBuilder builder2;
            if (builder.extra != null) {
                builder2 = new PacketBuilder(3);
                builder2.parse(builder.extra);
                this.extraStrings = builder2.readStrings();
            }

            if (authResult != null) {
                MessageBox.show("\u6b63\u5728\u5904\u7406\u81ea\u9009\u6570\u636e...", 1365);
            }

            try {
                if (builder.versionText != null) {
                    handleVersionText(builder.versionText);
                }
            } catch (Exception e) {
            }

            if (builder.account != null) {
                this.detailText = builder.account.detail;
                this.accountId = builder.account.accountId;
            }

            AppConfig.token = this.userInfo.token;
            QuoteManager.setCurrentQuote(currentRecord);
            AppConfig.getInstance().quoteSettings.response = builder.response;
            AppConfig.getInstance().quoteSettings.apply();
            this.applyConfig(builder.response.settings);
            String currentDate = this.userInfo.minVersion;
            boolean mustUpgrade;
            if (JMain.version.equals(currentDate) || (this.userInfo.minVersion.equals(""))) {
            	mustUpgrade = false;
            } else {
            	mustUpgrade = Codec.isOlder(JMain.version, this.userInfo.minVersion);
            }
            if (mustUpgrade) {
            	MessageBox.show("\u60a8\u7684\u7248\u672c\u8fc7\u4f4e\uff0c\u5fc5\u987b\u8fdb\u884c\u5347\u7ea7\uff0c\u7ed9\u60a8\u5e26\u6765\u4e0d\u4fbf\u656c\u8bf7\u8c05\u89e3\uff01\n\u5347\u7ea7\u5730\u5740:\n" + this.contractCode, 2);
            	bsuccess = true;
            } else {
                if (AppConfig.networkOn) {
                    AppConfig.getInstance().serverSettings.offlineFlag = 0;
                } else {
                    AppConfig.getInstance().serverSettings.offlineFlag = 1;
                }

                AppConfig.getInstance().serverSettings.save();
                AppConfig.getInstance().quoteSettings.response = builder.response;
                AppConfig.getInstance().quoteSettings.apply();
                if (!AppConfig.manualServerSelect || this.dealRecords.length <= 1) {
                    MessageBox.show(currentRecord.name, 49);
                    QuoteResponse response = builder.response;
                    if (this.dealRecords != null) {
                        QuoteRecord[] records = this.dealRecords;
                        QuoteRecord[] recordsCopy = this.dealRecords;
                        QuoteManager.setCurrentQuote(this.dealRecords[0]);
                        MessageBox.show("正在登录行情...", 1365);
                        chartModule.connect(this.dealRecords, this.buildChartSession(response));
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    MessageBox.showDialog(3);
                    return true;
                }
            }
        }

        return bsuccess;

    }

}
