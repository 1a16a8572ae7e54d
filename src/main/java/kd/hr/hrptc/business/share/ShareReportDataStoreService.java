/*
 * Adapts the shared center data store flow to a single report share. It supplies the data and
 * base-data index names, lazily builds one stop key from the share id, and at the end writes run
 * status, end time and index name onto the share record. writeCount also puts the row count on
 * that record. shareHelper.saveOne in endExecute is the only save in this class.
 */
package kd.hr.hrptc.business.share;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hrptc.business.datastore.AbstractCenterDataStoreService;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.share.ReportShareConstants;

/**
 * 单报告分享存储服务
 */
public class ShareReportDataStoreService extends AbstractCenterDataStoreService implements ReportShareConstants {

	/**
	 * Used only by endExecute to persist the share record.
	 */
	private final HRBaseServiceHelper shareHelper = new HRBaseServiceHelper("hrptmc_sharerecord");

	private final Long shareId;
	private final DynamicObject shareDy;
	/**
	 * Stays null until getStopKeyList first runs, then holds exactly one key.
	 */
	private List<String> stopKeyList = null;

	public ShareReportDataStoreService(Long reportId, Long shareId, DynamicObject shareDy, QFilter permissionQFilter,
			Map<String, QFilter> f7PermissionQFilter) {
		super(reportId, permissionQFilter, f7PermissionQFilter);
		this.shareId = shareId;
		this.shareDy = shareDy;
	}

	@Override
	protected String generateEsIndex() {
		// Report number "RPT01" gives the platform prefix followed by "_share_rpt01_" and the
		// current epoch milliseconds; Locale.ROOT keeps the lowercasing independent of the server
		// locale.
		return EsCommonUtils.getIndexNamePrefix("hr") +
				"_" + "share" +
				"_" + report.getString("number").toLowerCase(Locale.ROOT) +
				"_" + System.currentTimeMillis();
	}

	@Override
	protected String generateBaseDataEsIndex(String esIndex) {
		// The base-data index is the data index name plus "_basedata".
		return esIndex + "_" + "basedata";
	}

	@Override
	protected void endExecute() {
		// One timestamp is taken so every end time written here matches.
		Date date = new Date();
		List<String> stopKeyList = getStopKeyList();
		// Without a share record, nothing is written, although the stop key list has already been
		// built.
		if (shareDy == null) {
			return;
		}
		for (String stopKey : stopKeyList) {
			// A flagged stop sets status "4" and drops the stop cache entry so it is not seen
			// again; otherwise status "3" is set and the new index name is recorded.
			if (ScheduleTaskServiceHelper.isStop(stopKey)) {
				shareDy.set("runstatus", "4");
				ScheduleTaskServiceHelper.removeStopCache(stopKey);
			} else {
				shareDy.set("runstatus", "3");
				shareDy.set("esindex", this.esIndex);
			}
			shareDy.set("endtime", date);
		}
		shareHelper.saveOne(shareDy);
	}


	@Override
	protected List<String> getStopKeyList() {
		if (stopKeyList == null) {
			stopKeyList = Lists.newArrayListWithExpectedSize(1);
			String stopKey = ScheduleTaskServiceHelper.getStopKey(shareId, true);
			stopKeyList.add(stopKey);
		}
		return stopKeyList;
	}

	@Override
	protected void writeCount(int count) {
		// Here the count is only set on the in-memory record; it is persisted when endExecute
		// saves.
		super.writeCount(count);
		shareDy.set("count", count);
	}
}
