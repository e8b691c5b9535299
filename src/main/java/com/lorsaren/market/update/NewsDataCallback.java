/*
 * Callback that receives news data with a symbol code and page mode.
 */
package com.lorsaren.market.update;

import com.garsanex.model.KLineData;

public interface NewsDataCallback {

    void onDataResult(KLineData newsData, short symbolCode, int pageMode);
}
