/*
 * Reads the per-form signing scheme from the sign_scheme entity, decides whether an operation
 * signs, verifies or clears the PIN, and turns documents into the clear text that is signed and
 * verified. computeDigests picks the fields (from the scheme, or per document from the signature
 * table named after the entity table alias plus "_SN"), getResultMaps nests their values by
 * header, entry and sub-entry, and each document's map is serialized to JSON under its primary
 * key. saveSignMessage inserts or updates rows of that table; verifySign recomputes the clear
 * text, loads the stored row and the signer's certificate, and hands both to an ICAService chosen
 * from the CA parameters. When the bill parameter enables sign orgs, documents are grouped by main
 * org and the scheme applies only to its listed orgs or, where flagged, their subordinates. The
 * methods are static, share no mutable state besides the logger, and look the scheme up again on
 * each call.
 */
package kd.bos.ca;

import com.bes.mq.util.CollectionUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.ca.bean.VerifySignResult;
import kd.bos.cfca.CFCAServcice;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.ca.SignField;
import kd.bos.entity.ca.SignInfo;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.ca.CAModule;

/**
 * 签名服务
 */
public class SignService {
    private static Log log = LogFactory.getLog(SignService.class);
    /**
     * Entity holding the signing schemes; most lookups here filter it by formnumber and use only
     * the first scheme found.
     */
    private final static String SCHEMEENTITY = "sign_scheme";
    private final static String ORGENTRY = "orgentry";
    private final static String FILTERENTRY = "filterentry";
    private final static String FILTERCONDITION = "filtercondition";
    private final static String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    final static String TABLE_ORG = "t_bd_signschemeorg";// 组织方案表
    final static String SIGNENTITY_ORG = "bos_signscheme_orgentity";
    private static final String DEFAULT_ORGFUNCID = "15";
    /**
     * Column names of the per-entity signature table; the select, insert, update and clear
     * statements are all built from them, so a rename must touch every one of them.
     */
    private final static String FUSERID = "FuserId";
    private final static String FCLEARTEXT = "FClearText";
    private final static String FSIGNTEXT = "FSignText";
    private final static String FORGID = "FOrgID";
    private final static String FSIGNFIELD = "fsignfield";
    private static final String BOS_BUSINESS_DAO = "bos-business-dao";
    private static final String CAPROVIDER = "caProvider";
    private static final String ENABLE = "enable";
    private static final String FORMNUMBER = "formnumber";
    /**
     * Keys of the sign map built by getSignFromScheme and read back by getSignField, parseSign,
     * parseVerify and getSignScheme; getSignFromScheme also reads the scheme properties under
     * these same names.
     */
    private static final String SIGNFIELD = "Signfield";
    private static final String SIGNOPERATE = "Signoperate";
    private static final String VERIFYOPERATE = "Verifyoperate";
    private static final String OPKEY = ", opkey:";
    private static final String FORMIDPRE = ", formId:";
    private static final String OPSIGNRESULT = "opSignResult:";
    private static final String ORGID = "orgid";
    private static final String ISINCLUDESUBORG = "isincludesuborg";
    private static final String LONGNUMBER = "longnumber";
    /**
     * Keys of each operation map returned by getSignOperates: the operation code, and the ClearPin
     * flag that parseSign returns as the second tuple item.
     */
    public static final String SIGN_OPCODE_KEY = "OpCode";
    public static final String SIGN_CLEARPIN_KEY = "ClearPin";
    /**
     * Keys of the map returned by the getOpSignResult variants.
     */
    public static final String CA_VERIFY_KEY = "verifySign";
    public static final String CA_CLEARPIN_KEY = "clearPin";
    public static final String CA_SIGN_KEY = "sign";

    public SignService() {
    }

    /**
     * Falls back to "CP_IDA" when productVersion is empty or below 4, e.g. "3.5"; a non-numeric
     * version makes Float.parseFloat throw NumberFormatException. From "4" upward it reads the
     * cached bd_caconfig_license records whose number equals formId and whose enable is "1", and
     * returns the licensecode of the first value the map yields. With no record the default
     * stands, but a record with an empty code raises KDBizException.
     */
    public static String getCaLicneseCode(String formId, String productVersion) {
        String licenseCode = "CP_IDA";
        if (StringUtils.isEmpty(productVersion)) {
            return licenseCode;
        }
        float productV = Float.parseFloat(productVersion);
        if (productV < 4f) {
            return licenseCode;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", formId)};
        qFilters[0].and(ENABLE, "=", "1");
        Map<Object, DynamicObject> configMap = BusinessDataReader.loadFromCache("bd_caconfig_license", qFilters);
        if (configMap == null || configMap.isEmpty()) {
            return licenseCode;
        }
        DynamicObject dynamicObject = configMap.values().stream().findFirst().get();
        licenseCode = dynamicObject.getString("licensecode");
        if (StringUtils.isEmpty(licenseCode)) {
            throw new KDBizException(ResManager.loadKDString("请配置许可编码", "SignService_7", BOS_BUSINESS_DAO, new Object[0]));
        }
        return licenseCode;
    }

    /**
     * Builds one bd_signmessagelog row per signtexts entry, stamped with the current time and
     * user, and inserts them in one orm.insert call. cleartexts must hold every key of signtexts,
     * since a missing key ends in a NullPointerException on toString.
     */
    public static void writeLog(String formId, Map<Object, Object> signtexts, Map<Object, Object> cleartexts) {
        ORM orm = ORM.create();
        DynamicObject dynamicObject = null;
        List<DynamicObject> objs = new ArrayList<>(16);
        for (Map.Entry<Object, Object> entry : signtexts.entrySet()) {
            dynamicObject = orm.newDynamicObject("bd_signmessagelog");
            Object pkId = entry.getKey();
            String signtext = entry.getValue().toString();
            String cleartext = cleartexts.get(pkId).toString();
            dynamicObject.set("formid", formId);
            dynamicObject.set("businessid", String.valueOf(pkId));
            dynamicObject.set("signtime", new Date());
            dynamicObject.set("signer", RequestContext.get().getCurrUserId());
            dynamicObject.set("cleartext", cleartext);
            dynamicObject.set("signtext", signtext);
            objs.add(dynamicObject);
        }
        orm.insert(objs);
        log.info("write sign log,logs:" + CASerializeUtils.toJsonString(objs) + " , current orgId:"
                + RequestContext.get().getOrgId());
    }

    /**
     * 将签名保存到签名对象表中，同时保存明文数据
     *
     * @param formId
     * @param signtexts
     * @param cleartexts
     */
    public static void saveSignMessage(String formId, Map<Object, Object> signtexts, Map<Object, Object> cleartexts) {
        // Upserts one row per signtexts key: getSignTextMap tells which keys already have a row,
        // and those go to the update batch while the rest go to the insert batch. New rows store
        // the scheme's field list, so getResultMaps can rebuild this document's clear text from
        // the fields it was signed with even after the scheme changes, unless CA_SIGN_FIELD_SCHEME
        // is "true". cleartexts must hold every key of signtexts.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        ISimpleProperty pkProp = type.getPrimaryKey();
        String primaryKey = pkProp.getAlias();
        String tableName = type.getAlias() + "_SN";
        DBRoute route = new DBRoute(type.getDBRouteKey());
        List<SqlParameter> params = null;
        // Main org per key, keyed by key.toString(); keys whose entity is not found are absent
        // here and are stored with org 0 below.
        Map<String, Long> pkOrgMap = collectOrgId(signtexts.keySet(), formId);
        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);
        String signFieldScheme = "";
        Object signField;
        // Only the first scheme counts; with no scheme or no signfield the column is stored as an
        // empty string.
        if (schemes.size() > 0 && (signField = schemes.get(0).get("signfield")) != null) {
            signFieldScheme = signField.toString();
        }
        // 插入语句
        String insertSql = "INSERT INTO " + tableName + "(" + primaryKey + "," + FUSERID + "," + FCLEARTEXT + ","
                + FSIGNTEXT + "," + FORGID + "," + FSIGNFIELD + ") VALUES (?,?,?,?,?,?)";
        List<Object[]> saveParams = new ArrayList<>();
        // 更新语句
        String updateSql = "UPDATE " + tableName + " SET " + FCLEARTEXT + " = ? , " + FSIGNTEXT + " = ? ," + FUSERID
                + " = ? , " + FORGID + " = ? , " + FSIGNFIELD + " = ? WHERE " + primaryKey + " = ?";
        List<Object[]> updateParams = new ArrayList<>();
        boolean isStringPk = isStringPk(type);
        Map<Object, SignInfo> signTextMap = getSignTextMap(signtexts.keySet(), type.getDBRouteKey(), tableName,
                primaryKey, isStringPk);
        for (Entry<Object, Object> entry : signtexts.entrySet()) {
            Object pkId = entry.getKey();
            String signtext = entry.getValue().toString();
            String cleartext = cleartexts.get(pkId).toString();
            // 业务对象所在组织
            long orgId = pkOrgMap.get(pkId.toString()) == null ? 0L : pkOrgMap.get(pkId.toString());

            SqlParameter pkSqlParam = null;
            // The key is converted to the primary key's Java type before the lookup, because
            // getSignTextMap keys its result by String or Long (BigDecimal turned into long); a
            // String "1001" for a BIGINT key becomes 1001L and then finds its existing row.
            if (isStringPk) {
                pkId = pkId.toString();
                pkSqlParam = new SqlParameter(primaryKey, Types.VARCHAR, pkId);
            } else {
                pkId = Long.parseLong(pkId.toString());
                pkSqlParam = new SqlParameter(primaryKey, Types.BIGINT, pkId);
            }
            SignInfo signText = signTextMap.get(pkId);
            if (signText == null) {
                params = new ArrayList<>();
                params.add(pkSqlParam);
                params.add(new SqlParameter(FUSERID, Types.VARCHAR, RequestContext.get().getUserId()));
                params.add(new SqlParameter(FCLEARTEXT, Types.VARCHAR, cleartext));
                params.add(new SqlParameter(FSIGNTEXT, Types.VARCHAR, signtext));
                params.add(new SqlParameter(FORGID, Types.BIGINT, orgId));
                params.add(new SqlParameter(FSIGNFIELD, Types.VARCHAR, signFieldScheme));
                saveParams.add(params.toArray(new SqlParameter[params.size()]));
            } else {
                params = new ArrayList<>();
                params.add(new SqlParameter(FCLEARTEXT, Types.VARCHAR, cleartext));
                params.add(new SqlParameter(FSIGNTEXT, Types.VARCHAR, signtext));
                params.add(new SqlParameter(FUSERID, Types.VARCHAR, RequestContext.get().getUserId()));
                params.add(new SqlParameter(FORGID, Types.BIGINT, orgId));
                // An existing row keeps its stored field list; only when that is empty is the
                // current scheme's list written.
                params.add(new SqlParameter(FSIGNFIELD, Types.VARCHAR,
                        StringUtils.isEmpty(signText.getSignField()) ? signFieldScheme : signText.getSignField()));
                // The key parameter comes last because it binds to the WHERE clause, after the
                // five SET values in their SQL order.
                params.add(pkSqlParam);
                updateParams.add(params.toArray(new SqlParameter[params.size()]));
            }
        }
        // Inserts run before updates, and a batch with no rows is skipped, so a call where every
        // key already has a row only updates.
        try (TXHandle tx = TX.required()) {
            // 插入流程
            if (!saveParams.isEmpty()) {
                DB.executeBatch(route, insertSql, saveParams);
            }
            // 更新流程
            if (!updateParams.isEmpty()) {
                DB.executeBatch(route, updateSql, updateParams);
            }
        }
    }

    /**
     * For BIGINT keys the ids are parsed to Long first, so the cache lookup matches numeric keys
     * even when callers pass strings. Each loaded entity's org comes from getOrg, which falls back
     * to the request's org, and the map is keyed by key.toString() so callers holding a Long or a
     * String key can both look it up.
     */
    private static Map<String, Long> collectOrgId(Set<Object> pks, String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        int dbType = type.getPrimaryKey().getDbType();
        if (dbType == Types.BIGINT) {
            pks = pks.stream().map(pk -> {
                return Long.parseLong(pk.toString());
            }).collect(Collectors.toSet());
        }
        Map<String, Long> pkOrgMap = new HashMap<>(16);
        // 查找业务数据主组织
        Map<Object, DynamicObject> entities = BusinessDataReader.loadFromCache(pks.toArray(), type);
        for (Entry<Object, DynamicObject> entry : entities.entrySet()) {
            long orgid = getOrg(formId, entry.getValue());
            pkOrgMap.put(entry.getKey().toString(), orgid);
        }
        return pkOrgMap;
    }

    /**
     * Loads the stored rows of the signature table for the given keys with one IN query and
     * returns them as SignInfo keyed by primary key. An empty key collection returns an empty map
     * without querying; keys with no row are simply absent, which callers read as not yet signed.
     */
    private static Map<Object, SignInfo> getSignTextMap(Collection<Object> pkIds, String routeKey, String tableName,
                                                        String primaryKey, boolean isStringPk) {
        if (pkIds.size() <= 0) {
            return new HashMap<>(0);
        }

        // Keys are coerced to the key column's type so the IN list binds correctly, e.g. "1001"
        // becomes 1001L for a numeric key.
        Object[] pkIdArr = pkIds.stream().map(m -> {
            if (isStringPk) {
                return m.toString();
            }
            return Long.parseLong(m.toString());
        }).toArray();
        // 根据主键ID构造查询语句
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ", new Object[0]).append(primaryKey, new Object[0])
                .append("," + FUSERID + "," + FSIGNTEXT + "," + FCLEARTEXT + "," + FORGID + "," + FSIGNFIELD + "  from ",
                        new Object[0])
                .append(tableName, new Object[0]).append(" where ", new Object[0]).appendIn(primaryKey, pkIdArr);
        return DB.query(new DBRoute(routeKey), sqlBuilder, rs -> {
            Map<Object, SignInfo> signInfoMap = new HashMap<>(pkIds.size());
            while (rs.next()) {
                SignInfo info = new SignInfo();
                Object keyObj = rs.getObject(primaryKey);
                // A numeric key read as BigDecimal is turned into long so the map key equals the
                // Long values callers look up, e.g. BigDecimal 1001 becomes 1001L.
                if (keyObj instanceof BigDecimal) {
                    keyObj = ((BigDecimal) keyObj).longValue();
                }
                info.setPkId(keyObj);
                info.setUserId(rs.getString(FUSERID));
                info.setSignText(rs.getString(FSIGNTEXT));
                info.setClearText(rs.getString(FCLEARTEXT));
                info.setOrgId(rs.getObject(FORGID));
                info.setSignField(rs.getString(FSIGNFIELD));
                signInfoMap.put(info.getPkId(), info);
            }
            return signInfoMap;
        });
    }

    /**
     * Reads the stored signature row of one document, or null when it has none. The key is
     * normalized to String or Long first so it matches the keys getSignTextMap produces.
     */
    public static SignInfo getSignText(String formId, Object pkId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        ISimpleProperty primaryKeyProp = type.getPrimaryKey();
        String primaryKey = primaryKeyProp.getAlias();
        String tableName = type.getAlias() + "_SN";
        DBRoute route = new DBRoute(type.getDBRouteKey());

        boolean stringPk = isStringPk(type);
        if (stringPk) {
            pkId = pkId.toString();
        } else {
            pkId = Long.valueOf(pkId.toString());
        }
        Map<Object, SignInfo> signTextMap = getSignTextMap(Stream.of(pkId).collect(Collectors.toList()),
                route.getRouteKey(), tableName, primaryKey, stringPk);
        return signTextMap.get(pkId);
    }

    /**
     * Normalizes the ids to the primary key's type, loads the documents with orm.getByIds and
     * verifies them through verifySign; the result is keyed by each loaded document's primary key.
     */
    public static Map<Object, VerifySignInfo> verifySignByIds(String formId, List<Object> ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        ORM orm = ORM.create();
        if (isStringPk(type)) {
            ids = ids.stream().map(id -> {
                return String.valueOf(id);
            }).collect(Collectors.toList());
        } else {
            ids = ids.stream().map(id -> {
                return Long.parseLong(id.toString());
            }).collect(Collectors.toList());
        }

        DynamicObjectCollection objs = orm.getByIds(formId, ids);
        Map<Object, VerifySignInfo> verifyInfos = verifySign(formId, objs);
        log.info("verifySignByIds:" + CASerializeUtils.toJsonString(verifyInfos) + ", formId :" + formId + ", ids:"
                + CASerializeUtils.toJsonString(ids));
        return verifyInfos;
    }

    /**
     * Produces one VerifySignInfo per document key. The clear text is recomputed from the current
     * document data with computeDigests and passed through KSign.calculateSignTexts; only keys
     * present in that result are checked, the rest are reported as outside the controlled scope. A
     * checked document also needs a stored row and an enabled certificate of the user who signed
     * it before the ICAService compares the stored signature with the recomputed text.
     */
    public static Map<Object, VerifySignInfo> verifySign(String formId, DynamicObjectCollection docs) {

        Map<Object, VerifySignInfo> verifySignInfos = new HashMap<>();
        SignInfo info = null;
        VerifySignInfo verifyInfo = null;

        Map<Object, Object> digests = computeDigests(formId, docs);

        Map<Object, Object> clearTexts = null;
        // If calculateSignTexts throws, clearTexts stays null, verifyIds below is empty, and every
        // document then gets the out-of-scope result; the error itself is only logged.
        try {
            clearTexts = KSign.calculateSignTexts(digests);
        } catch (Exception e) {
            verifyInfo = new VerifySignInfo();
            verifyInfo.setSuccess(false);
            verifyInfo
                    .setMessage(ResManager.loadKDString("验签时加密签名信息失败。", "SignService_0", BOS_BUSINESS_DAO, new Object[0]));
            log.error("验签时加密签名信息失败。Texts:" + CASerializeUtils.toJsonString(digests), e);
        }

        // Keys missing from this set, such as documents with no scheme, no matching org or no sign
        // fields, are reported as out of scope in the loop below.
        Set<Object> verifyIds = clearTexts == null ? new HashSet<>() : clearTexts.keySet();
        Map<String, Object> caConfigs = CaConfigService.getCaParameter();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        ISimpleProperty pkProp = type.getPrimaryKey();
        String primaryKey = pkProp.getAlias();
        String tableName = type.getAlias() + "_SN";
        boolean stringPk = isStringPk(type);
        Map<Object, SignInfo> signTextMap = getSignTextMap(verifyIds, type.getDBRouteKey(), tableName, primaryKey,
                stringPk);

        for (DynamicObject obj : docs) {
            Object pkId = obj.getPkValue();
            if (!verifyIds.contains(pkId)) {// 不在受控范围
                verifyInfo = new VerifySignInfo(false,
                        ResManager.loadKDString("所在组织不在受控范围。", "SignService_2", BOS_BUSINESS_DAO, new Object[0]));
                verifySignInfos.put(pkId, verifyInfo);
                continue;
            }
            info = signTextMap.get(pkId);
            log.info("getSignText,formId:" + formId + " , obj.pk:" + pkId);
            if (info != null) {
                // On success getPublicKey puts the public key into the message, which is passed to
                // the service as its third argument.
                verifyInfo = getPublicKey(info.getUserId());
                log.info("getPublicKey:" + CASerializeUtils.toJsonString(verifyInfo) + "info.orgId:" + info.getOrgId());
            } else {
                verifyInfo = new VerifySignInfo(false, ResManager.loadKDString("该单据还未进行签名。", "SignService_1",
                        BOS_BUSINESS_DAO, new Object[0]));
                log.info("该单据还未进行签名,formId:" + formId + " ,obj.pk:" + pkId);
            }
            // The text compared is the value from calculateSignTexts for this key, not the raw
            // JSON returned by computeDigests.
            String cleartext = clearTexts == null ? "" : (String) clearTexts.get(pkId);
            if (verifyInfo.isSuccess() && info != null) {
                // 获取验签服务类
                String serviceClassName = (String) caConfigs.get("CAServiceName");
                if (StringUtils.isEmpty(serviceClassName)) {
                    Object caProvider = caConfigs.get(CAPROVIDER);
                    int provider = caProvider == null ? 0 : (int) caProvider;
                    if (provider == 1) {// CFCA
                        serviceClassName = CFCAServcice.class.getName();
                    } else {
                        serviceClassName = TopESAService.class.getName();
                    }
                }
                ICAService service = CAServerFactory.getService(serviceClassName);
                VerifySignResult result = service.verifySign(info.getSignText(), cleartext, verifyInfo.getMessage(),
                        caConfigs);
                verifyInfo.setSuccess(result.isSuccess());
                String message = result.getMessage();
                if (!result.isSuccess() && StringUtils.isEmpty(message)) {
                    message = ResManager.loadKDString("验签不通过，请检查签名字符串是否被篡改。", "SignService_6", CAModule.getModuleName(),
                            new Object[0]);
                }
                verifyInfo.setMessage(message);

                log.info("formId:" + formId + " ,obj.pk:" + pkId + "verify result:" + CASerializeUtils.toJsonString(result)
                        + " , obj:" + CASerializeUtils.toJsonString(obj) + ", clearText:" + cleartext);

            }
            // Each document key gets one entry; a duplicate key in docs overwrites the earlier
            // entry.
            verifySignInfos.put(pkId, verifyInfo);
        }
        return verifySignInfos;
    }

    /**
     * Sign-org mode is on only when the bill parameter and its overall parameter both exist and
     * enable it; otherwise every document shares the scheme regardless of its org.
     */
    private static boolean isEnableSignOrg(String formId) {
        BillParam billParam = ParameterHelper.getBillParam(formId);
        return billParam != null && billParam.getOverallParam() != null && billParam.getOverallParam().isEnableSignOrg();
    }

    /**
     * Starts as success and turns into failure when the user has no certificate relation or the
     * certificate's enable value is not "1". Only the first bd_userandcertrelation row is used. On
     * success the message holds the public key rather than a text for the user, which verifySign
     * relies on. userid must parse as a long.
     */
    public static VerifySignInfo getPublicKey(String userid) {
        VerifySignInfo info = new VerifySignInfo(true);
        ORM orm = ORM.create();
        QFilter[] filters = new QFilter[]{new QFilter("userid", "=", Long.parseLong(userid))};
        DynamicObjectCollection dynColl = orm.getByFilter("bd_userandcertrelation", filters);
        String publicKey = null;
        if (dynColl != null && !dynColl.isEmpty()) {
            String certid = dynColl.get(0).getString("certid");
            DynamicObject obj = orm.getById("bd_usercredentials", Long.parseLong(certid));
            log.info("certid:" + certid + " , usercredentials:" + CASerializeUtils.toJsonString(obj));
            if (obj.get(ENABLE).equals("1")) {
                publicKey = obj.getString("publickey");
                info.setMessage(publicKey);
            } else {
                info.setSuccess(false);
                info.setMessage(
                        ResManager.loadKDString("验签失败。证书已禁用。", "SignService_3", BOS_BUSINESS_DAO, new Object[0]));
            }
        } else {
            info.setSuccess(false);
            info.setMessage(
                    ResManager.loadKDString("验签失败。未找到该用户证书。", "SignService_4", BOS_BUSINESS_DAO, new Object[0]));
        }
        return info;
    }

    /**
     * Fills a CertInfo from the user's first certificate relation; with no relation it returns an
     * empty CertInfo rather than null. userid must parse as a long.
     */
    public static CertInfo getCertInfo(String userid) {
        CertInfo info = new CertInfo();
        ORM orm = ORM.create();
        QFilter[] filters = new QFilter[]{new QFilter("userid", "=", Long.parseLong(userid))};
        DynamicObjectCollection dynColl = orm.getByFilter("bd_userandcertrelation", filters);
        if (dynColl != null && !dynColl.isEmpty()) {
            String certid = dynColl.get(0).getString("certid");
            DynamicObject obj = orm.getById("bd_usercredentials", Long.parseLong(certid));
            info.setPublicKey(obj.getString("publickey"));
            info.setSerialNumber(obj.getString("number"));
            String issue = obj.getString("issue");
            // An empty stored issuer is replaced by a fixed issuer only when caProvider is 2; for
            // any other provider the issuer stays unset.
            if (StringUtils.isEmpty(issue)) {
                Map<String, Object> caConfigs = CaConfigService.getCaParameter();
                Object caProvider = caConfigs.get(CAPROVIDER);
                int provider = caProvider == null ? 0 : (int) caProvider;
                if (provider == 2) {
                    info.setCertIssuer("C=CN, O=ExampleOrg, CN=ExampleOrg CA");
                }
            } else {
                info.setCertIssuer(issue);
            }
            info.setEnable(obj.getInt(ENABLE));
        }
        return info;
    }

    /**
     * Returns primary key to JSON clear text for each document the scheme covers. Without a scheme
     * the map is empty, so verifySign treats every document as out of scope. In sign-org mode the
     * work moves to computeDigestsByGroup; otherwise every document uses the scheme's fields
     * unless the signature table holds its own field list.
     */
    public static Map<Object, Object> computeDigests(String formId, DynamicObjectCollection docs) {
        Map<Object, Object> resultClearTexts = new HashMap<>();

        List<SignField> signFieldIds;
        Map<Object, Map<String, Object>> resultMaps;
        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);
        DynamicObject scheme = schemes == null || schemes.isEmpty() ? null : schemes.get(0);
        if (scheme == null) {
            log.info("计算数据包明文时加载签名方案为空，退出计算");
            return resultClearTexts;
        }

        // 暂未做签名字段权限的校验
        if (isEnableSignOrg(formId)) {// 档案模式，按组进行加密串计算
            return computeDigestsByGroup(formId, docs, scheme);
        }

        // 非档案模式，对所有数据进行验签
        signFieldIds = getSignField(scheme, null, formId, 0L);
        // Org 0 above makes getSignField read the scheme without any org matching.
        resultMaps = getResultMaps(formId, docs, signFieldIds);
        resultClearTexts.putAll(getClearTextsFromResultMaps(resultMaps));

        log.info("computeDigests,resultMaps:" + CASerializeUtils.toJsonString(resultMaps) + "resultClearTexts:"
                + CASerializeUtils.toJsonString(resultClearTexts));

        return resultClearTexts;
    }

    /**
     * Splits the documents by main org and computes the clear texts group by group, each with the
     * fields getSignField returns for that org. Groups whose org the scheme does not cover get an
     * empty field list and are skipped, so their keys are absent from the result; documents whose
     * org resolves to 0 are already dropped by groupDataEntities.
     */
    private static Map<Object, Object> computeDigestsByGroup(String formId, DynamicObjectCollection docs,
                                                             DynamicObject scheme) {
        Map<Object, Object> resultClearTexts = new HashMap<>();
        List<SignField> signFieldIds;
        Map<Object, Map<String, Object>> resultMaps;
        Map<Long, DynamicObjectCollection> docMap = groupDataEntities(formId, docs);
        // 缓存方案所有的组织，按照包含下级标识区分下级
        Set<Long> subordinateOrgIds = getSchemeAllSubordinates(scheme, formId);

        for (Entry<Long, DynamicObjectCollection> entry : docMap.entrySet()) {
            long orgId = entry.getKey();
            DynamicObjectCollection orgDocs = entry.getValue();

            // The subordinate set computed above is reused for every group, so the org service is
            // asked only once per call.
            signFieldIds = getSignField(scheme, subordinateOrgIds, formId, orgId);
            if (signFieldIds.isEmpty()) {
                String dataDocs = entry.getValue() == null ? "" : CASerializeUtils.toJsonString(entry.getValue());
                log.warn("form formId：" + formId + " orgid:" + orgId + " signFields is empty! selected dataEntities["
                        + dataDocs + "] will skip verifySign.");
                continue;
            }

            resultMaps = getResultMaps(formId, orgDocs, signFieldIds);
            resultClearTexts.putAll(getClearTextsFromResultMaps(resultMaps));

            log.info("computeDigests,orgid:" + orgId + ",resultMaps:" + CASerializeUtils.toJsonString(resultMaps)
                    + "resultClearTexts:" + CASerializeUtils.toJsonString(resultClearTexts));
        }
        return resultClearTexts;
    }

    /**
     * Serializes each document's field map with CASerializeUtils.toJsonString and uses the string
     * as its clear text, so any change to how values are formatted (see getFormat) changes the
     * text that verifySign recomputes for documents already signed.
     */
    private static Map<Object, Object> getClearTextsFromResultMaps(Map<Object, Map<String, Object>> resultMaps) {
        Map<Object, Object> clearTexts = new HashMap<>(16);
        // resultMap 转成json
        for (Map.Entry<Object, Map<String, Object>> map : resultMaps.entrySet()) {
            Object id = map.getKey();
            Map<String, Object> value = map.getValue();
            clearTexts.put(id, CASerializeUtils.toJsonString(value));
        }
        return clearTexts;
    }

    /**
     * With a null formId querySignFieldFromSignTable returns an empty map, so every document uses
     * signFieldIds as given.
     */
    private static Map<Object, Map<String, Object>> getResultMaps(DynamicObjectCollection objs,
                                                                  List<SignField> signFieldIds) {
        return getResultMaps(null, objs, signFieldIds);
    }

    /**
     * Builds, for each document, a map from field ids to formatted values, nesting entry fields as
     * lists of row maps. A field is a header field when Id equals ParentId; otherwise the part of
     * ParentId before the first dot names the entry, and a second dot names a sub-entry inside it.
     * For example head, (entryentity.qty, qty) and (entryentity.sub.price, price) give {head: v,
     * entryentity: [{qty: v, sub: [{price: v}]}]}. On any exception the stored field lists of
     * these documents are cleared and the exception is rethrown.
     */
    private static Map<Object, Map<String, Object>> getResultMaps(String formId, DynamicObjectCollection objs,
                                                                  List<SignField> signFieldIds) {
        Map<Object, Map<String, Object>> resultMaps = new HashMap<>();
        Map<String, Object> resultMap = null;
        List<Map<String, Object>> resultEntryMaps = null;
        Map<String, Object> resultEntryMap = null;
        List<Map<String, Object>> resultSubEntryMaps = null;
        Map<String, Object> resultSubEntryMap = null;
        DynamicObjectCollection entrys = null;
        DynamicObjectCollection subEntrys = null;
        String id = null;
        String parentId = null;
        String entryentityId = null;
        String subEntryentityId = null;
        int startIndex, endIndex;

        // 先取出所有主键
        List<Object> pkIds = objs.stream().map(obj -> {
            return obj.getPkValue();
        }).collect(Collectors.toList());
        // 再根据主键取出每个单据的签名字段
        Map<Object, List<SignField>> pk2SignFieldMap = querySignFieldFromSignTable(formId, pkIds);
        // 当前的签名方案
        List<SignField> currentScheme = signFieldIds;

        try {
            for (DynamicObject obj : objs) {
                resultMap = new HashMap<>();

                // 存在单据自己的签名字段,用单据自己的签名字段计算,否则用统一的加密字段计算(例如没有开启档案模式时)
                List<SignField> fieldList;
                // A document's own field list from the signature table wins over the scheme;
                // currentScheme keeps the scheme list so a document without a stored list does not
                // inherit the previous document's list.
                if ((fieldList = pk2SignFieldMap.get(obj.getPkValue())) != null) {
                    signFieldIds = fieldList;
                } else {
                    signFieldIds = currentScheme;
                }

                for (SignField signFieldId : signFieldIds) {

                    id = signFieldId.getId();
                    parentId = signFieldId.getParentId();

                    if (id.equals(parentId)) {
                        resultMap.put(id, getFormat(obj.get(id)));
                        continue;
                    }
                    // "ParentId":"entryentity.F_97_Integer", "Id":"F_97_Integer"
                    if (id.contains(".")) {
                        // For a dotted Id the Id is cut off the end of ParentId: Id "a.b" with
                        // ParentId "entryentity.a.b" (length 15) keeps the first 12 characters,
                        // "entryentity.", so the first and last dots coincide and the field is
                        // read as a one-level entry field.
                        parentId = parentId.substring(0, parentId.length() - id.length());
                    }
                    // Non-header fields need at least one dot in ParentId, or startIndex is -1 and
                    // substring throws. Equal first and last dot means a one-level entry, e.g.
                    // "entryentity.F_97_Integer" gives 11 and 11 and the entry id "entryentity".
                    startIndex = parentId.indexOf(".", 0);
                    endIndex = parentId.lastIndexOf(".");
                    entryentityId = parentId.substring(0, startIndex);
                    entrys = obj.getDynamicObjectCollection(entryentityId);
                    // Fields of the same entry share one list of row maps, so all values of one
                    // row end up in the same map.
                    if (resultMap.get(entryentityId) != null) {
                        resultEntryMaps = (List<Map<String, Object>>) resultMap.get(entryentityId);
                    } else {
                        resultEntryMaps = new ArrayList<>();
                        resultMap.put(entryentityId, resultEntryMaps);
                    }
                    if (startIndex == endIndex) {
                        // 一阶级明细属性直接在entryEntity的子属性
                        if (resultEntryMaps.size() == 0) {
                            // 明细entry的下的字段第一个字段
                            for (int i = 0; i < entrys.size(); i++) {
                                resultEntryMap = new HashMap<>();
                                resultEntryMap.put(id, getFormat(entrys.get(i).get(id)));
                                resultEntryMaps.add(resultEntryMap);
                            }
                        } else {
                            // Later fields of the same entry fill the row maps at matching
                            // indexes, which assumes the entry still has as many rows as when the
                            // first field built them; more rows would throw
                            // IndexOutOfBoundsException.
                            for (int i = 0; i < entrys.size(); i++) {
                                // 取出第i行的entryMap,并添加id字段
                                resultEntryMaps.get(i).put(id, getFormat(entrys.get(i).get(id)));
                            }
                        }
                    } else {
                        // 一阶级明细属性在一阶明细属性在二阶明细属性中
                        subEntryentityId = parentId.substring(startIndex + 1, endIndex);
                        // 在 resultEntryMaps 需要添加 subEntryentityId 字段，value:resultSubEntryMaps
                        if (resultEntryMaps.size() == 0) {
                            // Two-level field, e.g. ParentId "entryentity.sub.price": first dot
                            // 11, last dot 15, so the sub-entry id is "sub". When the entry list
                            // is still empty, each entry row gets a map holding a list of sub-row
                            // maps.
                            for (int i = 0; i < entrys.size(); i++) {
                                resultEntryMap = new HashMap<>(16);
                                resultEntryMaps.add(resultEntryMap);
                                resultSubEntryMaps = new ArrayList<>(16);
                                resultEntryMap.put(subEntryentityId, resultSubEntryMaps);
                                subEntrys = entrys.get(i).getDynamicObjectCollection(subEntryentityId);
                                for (int j = 0; j < subEntrys.size(); j++) {
                                    resultSubEntryMap = new HashMap<>(4);
                                    resultSubEntryMap.put(id, getFormat(subEntrys.get(j).get(id)));
                                    resultSubEntryMaps.add(resultSubEntryMap);
                                }
                            }
                        } else {
                            for (int i = 0; i < entrys.size(); i++) {
                                // When the entry rows already exist, for example built by a
                                // one-level field, the sub-entry list is fetched or added per row
                                // and then filled or extended by index as at the first level.
                                if (resultEntryMaps.get(i).get(subEntryentityId) != null) {
                                    resultSubEntryMaps = (List<Map<String, Object>>) resultEntryMaps.get(i)
                                            .get(subEntryentityId);
                                } else {
                                    resultSubEntryMaps = new ArrayList<>();
                                    resultEntryMaps.get(i).put(subEntryentityId, resultSubEntryMaps);
                                }
                                subEntrys = entrys.get(i).getDynamicObjectCollection(subEntryentityId);
                                if (resultSubEntryMaps.size() == 0) {
                                    for (int j = 0; j < subEntrys.size(); j++) {
                                        resultSubEntryMap = new HashMap<>();
                                        resultSubEntryMap.put(id, getFormat(subEntrys.get(j).get(id)));
                                        resultSubEntryMaps.add(resultSubEntryMap);
                                    }
                                } else {
                                    for (int j = 0; j < subEntrys.size(); j++) {
                                        resultSubEntryMaps.get(j).put(id, getFormat(subEntrys.get(j).get(id)));
                                    }
                                }
                            }
                        }
                    }
                }
                resultMaps.put(obj.getPkValue(), resultMap);
            }
        } catch (Exception e) {
            // 当签名时异常时(非签名方案计算异常)，在清除存储表存储的签名方案
            clearSignFieldFromSignTable(formId, objs);
            // Clearing the stored lists means the next computation for these documents falls back
            // to the scheme fields, since querySignFieldFromSignTable skips empty FSignField
            // values.
            throw e;
        }

        return resultMaps;
    }

    /**
     * Sets FSignField to an empty string for every given document in one batch; documents without
     * a row are unaffected. querySignFieldFromSignTable skips empty values, so these documents use
     * the scheme's fields afterwards.
     */
    private static void clearSignFieldFromSignTable(String formId, DynamicObjectCollection objs) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        ISimpleProperty pkProp = type.getPrimaryKey();
        String primaryKey = pkProp.getAlias();
        String tableName = type.getAlias() + "_SN";
        DBRoute route = new DBRoute(type.getDBRouteKey());

        String updateSql = "UPDATE " + tableName + " SET " + FSIGNFIELD + " = '' WHERE " + primaryKey + " = ?";
        List<Object[]> updateParams = new ArrayList<>(objs.size());
        boolean isStringPk = isStringPk(type);
        for (DynamicObject obj : objs) {
            Object pkId = obj.getPkValue();
            SqlParameter pkSqlParam;
            if (isStringPk) {
                pkSqlParam = new SqlParameter(primaryKey, Types.VARCHAR, pkId.toString());
            } else {
                pkSqlParam = new SqlParameter(primaryKey, Types.BIGINT, Long.parseLong(pkId.toString()));
            }
            List<SqlParameter> params = new ArrayList<>(1);
            params.add(pkSqlParam);
            updateParams.add(params.toArray(new SqlParameter[0]));
        }
        DB.executeBatch(route, updateSql, updateParams);
    }

    /**
     * Returns each document's stored field list from the signature table, keyed by primary key.
     * The map is empty when the custom parameter CA_SIGN_FIELD_SCHEME is "true", when formId is
     * null, when the table or its fsigntext column is missing, or when the query throws (the error
     * is only logged). Rows whose FSignField is empty or holds an empty JSON list are skipped, so
     * those documents fall back to the scheme.
     */
    public static Map<Object, List<SignField>> querySignFieldFromSignTable(String formId, List<Object> pkIds) {
        CustomParam customParam = new CustomParam();
        Map<String, String> customParameter = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String signFieldScheme = customParameter.get("CA_SIGN_FIELD_SCHEME");
        if ("true".equals(signFieldScheme)) {
            // smc如果配置了不按业务对象存储签名字段就返回空
            return new HashMap<>(0);
        }
        Map<Object, List<SignField>> pk2SignFieldMap = new HashMap<>(pkIds.size());
        if (formId != null) {

            try {
                // 根据查询条件构建查询语句
                MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
                ISimpleProperty pkProp = type.getPrimaryKey();
                String primaryKey = pkProp.getAlias();
                String tableName = type.getAlias() + "_SN";
                DBRoute route = new DBRoute(type.getDBRouteKey());
                // 签名表不存在或缺少签名文本列时直接返回
                DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(type.getDBRouteKey(), tableName);
                if (tableSchema == null || tableSchema.getColumns().stream().
                        map(DbMetadataColumn::getName).noneMatch(columnName -> "fsigntext".equals(columnName))) {
                    return pk2SignFieldMap;
                }

                SqlBuilder sql = new SqlBuilder();
                // 根据主键取出单据的签名字段,便捷使用主键作为key
                sql.append("select ", new Object[0]).append(primaryKey, new Object[0])
                        .append(" , " + FSIGNFIELD + " from ", new Object[0]).append(tableName, new Object[0])
                        .append(" where ", new Object[0]).appendIn(primaryKey, pkIds);
                pk2SignFieldMap = DB.query(route, sql, resultSet -> {

                    List<SignField> fieldList;
                    Map<Object, List<SignField>> pk2SignField = new HashMap<>(pkIds.size());
                    while (resultSet.next()) {
                        String fSignField;
                        if (StringUtils.isEmpty(fSignField = resultSet.getString(FSIGNFIELD))) {
                            continue;
                        }

                        List<Map<String, Object>> fields;
                        if (CollectionUtils.isEmpty(
                                fields = (List<Map<String, Object>>) CASerializeUtils.fromJsonString(fSignField, List.class))) {
                            continue;
                        }

                        fieldList = new ArrayList<>(fields.size());

                        for (Map<String, Object> field : fields) {

                            // A missing Id or ParentId becomes an empty string, as in
                            // getSignField.
                            String fId = field.get("Id") == null ? "" : field.get("Id").toString();
                            String fParentId = field.get("ParentId") == null ? "" : field.get("ParentId").toString();
                            fieldList.add(new SignField(fId, fParentId));
                        }
                        // Some databases return numeric keys as BigDecimal. They are turned into long
                        // so the map keys equal the Long keys of getPkValue.
                        Object keyObj = resultSet.getObject(primaryKey);
                        pk2SignField.put(keyObj instanceof BigDecimal ? ((BigDecimal) keyObj).longValue() : keyObj, fieldList);
                    }
                    return pk2SignField;
                });
            } catch (Throwable e) {
                log.warn("signTable getSignField exception, formId={}", formId);
            }
        }

        return pk2SignFieldMap;
    }

    /**
     * 数值去掉末尾的零，字符串去掉首尾空格
     *
     * @param oldValue
     * @return
     */
    private static Object getFormat(Object oldValue) {
        if (oldValue instanceof BigDecimal) {
            oldValue = new BigDecimal(((BigDecimal) oldValue).stripTrailingZeros().toPlainString());
        } else if (oldValue instanceof String) {
            oldValue = oldValue.toString().trim();
        }
        return oldValue;
    }

    /**
     * 根据单据标识获得签名字段
     *
     * @param formId
     * @param orgId  为0查询所有组织
     * @return
     */
    public static List<SignField> getSignField(String formId, long orgId) {
        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);
        DynamicObject scheme = schemes == null || schemes.isEmpty() ? null : schemes.get(0);
        if (scheme == null) {
            log.info(formId + "获取签名字段时加载签名方案为空，退出计算");
            return new ArrayList<>();
        }
        return getSignField(scheme, getSchemeAllSubordinates(scheme, formId), formId, orgId);
    }

    /**
     * An empty formId raises KDException. orgId 0 reads the scheme directly, any other org goes
     * through getSignsByOrg. Only the first sign map and its Signfield list are used; each entry
     * becomes a SignField, with a missing Id or ParentId turned into an empty string.
     */
    private static List<SignField> getSignField(DynamicObject scheme, Set<Long> subordinateOrgIds, String formId,
                                                long orgId) {
        if (StringUtils.isEmpty(formId)) {
            throw new KDException(String.format(
                    ResManager.loadKDString("formId 不能为空， formId:%s", "SignService_0", "bos-ca", new Object[0]), formId));
        }
        List<SignField> signFieldIds = new ArrayList<>();

        List<Map<String, Object>> signs = null;

        if (orgId == 0L) {
            signs = getSignsNew(scheme, formId);
        } else {
            // 取当前组织的签名字段
            signs = getSignsByOrg(scheme, subordinateOrgIds, orgId, formId);
        }

        if (signs == null || signs.isEmpty()) {
            log.info("signs is empty! formId:" + formId);
            return signFieldIds;
        }
        Map<String, Object> sign = signs.get(0);
        List<Map<String, Object>> fields = (List<Map<String, Object>>) sign.get(SIGNFIELD);
        if (fields == null || fields.isEmpty()) {
            return signFieldIds;
        }
        for (Map<String, Object> field : fields) {
            String id = field.get("Id") == null ? "" : field.get("Id").toString();
            String parentId = field.get("ParentId") == null ? "" : field.get("ParentId").toString();
            signFieldIds.add(new SignField(id, parentId));
        }
        return signFieldIds;
    }

    /**
     * 根据组织分组
     *
     * @param formId
     * @param dataEntities
     * @return
     */
    private static Map<Long, DynamicObjectCollection> groupDataEntities(String formId,
                                                                        DynamicObjectCollection dataEntities) {
        Map<Long, DynamicObjectCollection> map = new HashMap<>();

        for (DynamicObject entity : dataEntities) {
            long orgid = getOrg(formId, entity);
            if (orgid == 0L) {
                continue;
            }

            DynamicObjectCollection entities = map.get(orgid);

            if (entities == null) {
                entities = new DynamicObjectCollection(entity.getDynamicObjectType(), null);
            }

            entities.add(entity);
            map.put(orgid, entities);
        }
        return map;
    }

    /**
     * An empty formId raises KDException. In sign-org mode the org is the request's org when orgId
     * is empty and orgId parsed as a long otherwise, and null comes back when there is no scheme
     * or the scheme does not cover that org. Outside that mode the form-wide scheme is returned
     * with org 0, because orgid keeps its initial value.
     */
    public static SignScheme getSignScheme(String orgId, String formId) {
        if (StringUtils.isEmpty(formId)) {
            throw new KDException(String.format(
                    ResManager.loadKDString("formId 不能为空， formId:%s", "SignService_0", "bos-ca", new Object[0]), formId));
        }
        List<Map<String, Object>> signs = null;
        long orgid = 0L;
        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);

        if (isEnableSignOrg(formId)) {
            DynamicObject scheme = schemes == null || schemes.isEmpty() ? null : schemes.get(0);
            if (scheme == null) {
                log.info(formId + "签名方案为空，退出");
                return null;
            }

            if (StringUtils.isEmpty(orgId)) {
                orgid = RequestContext.get().getOrgId();
            } else {
                orgid = Long.parseLong(orgId);
            }

            // 缓存方案所有的组织，按照包含下级标识区分下级
            Set<Long> subordinateOrgIds = getSchemeAllSubordinates(scheme, formId);

            signs = getSignsByOrg(scheme, subordinateOrgIds, orgid, formId);

            if (signs.isEmpty()) {
                return null;
            }
            Map<String, Object> sign = signs.get(0);
            return getSignScheme(formId, orgid, sign);
        }
        SignScheme signScheme = getSignScheme(formId);
        if (signScheme != null) {
            signScheme.setOrg(orgid);
        }
        return signScheme;
    }

    /**
     * Form-wide scheme with org 0 and no org matching; null when the form has no scheme.
     */
    public static SignScheme getSignScheme(String formId) {
        List<Map<String, Object>> signs;
        signs = getSignsNew(formId);
        if (signs.isEmpty()) {
            return null;
        }
        Map<String, Object> sign = signs.get(0);
        return getSignScheme(formId, 0L, sign);
    }

    /**
     * Signfield is turned back into a JSON string and Signoperate is parsed by getSignOperates. A
     * missing Signoperate becomes "", which getSignOperates turns into one map whose OpCode is "",
     * because "".split(",") yields one empty element.
     */
    private static SignScheme getSignScheme(String formId, long orgid, Map<String, Object> sign) {
        String signField = sign.get(SIGNFIELD) == null ? "" : CASerializeUtils.toJsonString(sign.get(SIGNFIELD));
        String signOperate = sign.get(SIGNOPERATE) == null ? "" : (String) sign.get(SIGNOPERATE);
        String verifyOperate = sign.get(VERIFYOPERATE) == null ? "" : (String) sign.get(VERIFYOPERATE);
        return new SignScheme(formId, "", orgid, signField, getSignOperates(signOperate), verifyOperate);
    }

    /**
     * Starts from the defaults sign false, clear PIN true and verify false, and returns them
     * unchanged when formId or opKey is empty or the form has no scheme.
     */
    public static Map<String, Boolean> getOpSignResult(String formId, String opKey,
                                                       DynamicObjectCollection dataEntities) {
        Map<String, Boolean> result = new HashMap<>();
        result.put(CA_SIGN_KEY, Boolean.FALSE);
        result.put(CA_CLEARPIN_KEY, Boolean.TRUE);
        result.put(CA_VERIFY_KEY, Boolean.FALSE);

        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
            return result;
        }

        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);
        if (schemes == null || schemes.isEmpty()) {
            return result;
        }

        return getOpSignResult(formId, opKey, dataEntities, schemes);
    }

    /**
     * Without documents, or outside sign-org mode, the form-wide scheme decides. Otherwise the
     * documents are grouped by org and the first group whose org the scheme covers decides; every
     * match reads the same scheme, so which matching group comes first does not change the answer.
     * If no group matches, the map holds only the sign and verify keys, both false.
     */
    private static Map<String, Boolean> getOpSignResult(String formId, String opKey,
                                                        DynamicObjectCollection dataEntities, DynamicObjectCollection schemes) {
        if (dataEntities == null || dataEntities.isEmpty() || !isEnableSignOrg(formId)) {
            return getOpSignResultSingle(schemes, formId, opKey);
        }

        Map<String, Boolean> result = new HashMap<>();
        result.put(CA_SIGN_KEY, Boolean.FALSE);
        result.put(CA_VERIFY_KEY, Boolean.FALSE);
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
            return result;
        }
        List<Map<String, Object>> signs;
        Map<Long, DynamicObjectCollection> entityMap = groupDataEntities(formId, dataEntities);

        // 缓存方案所有的组织，按照包含下级标识区分下级
        DynamicObject scheme = schemes.get(0);
        Set<Long> subordinateOrgIds = getSchemeAllSubordinates(scheme, formId);

        for (Entry<Long, DynamicObjectCollection> entry : entityMap.entrySet()) {
            long orgid = entry.getKey();
            signs = getSignsByOrg(scheme, subordinateOrgIds, orgid, formId);

            if (signs.isEmpty()) {
                continue;
            } else {
                Tuple<Boolean, Boolean> signTuple = parseSign(signs, opKey);
                result.put(CA_SIGN_KEY, signTuple.item1);
                result.put(CA_CLEARPIN_KEY, signTuple.item2);
                result.put(CA_VERIFY_KEY, parseVerify(signs, opKey));
                log.info(OPSIGNRESULT + CASerializeUtils.toJsonString(result) + FORMIDPRE + formId + OPKEY + opKey);

                return result;
            }
        }
        return result;
    }

    /**
     * Loads the form's first scheme and parses its operation lists; with no scheme parseSign and
     * parseVerify see an empty list and give sign false, clear PIN true and verify false.
     */
    public static Map<String, Boolean> getOpSignResultSingle(String formId, String opKey) {
        Map<String, Boolean> result = new HashMap<>();
        result.put(CA_SIGN_KEY, Boolean.FALSE);
        result.put(CA_VERIFY_KEY, Boolean.FALSE);

        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
            return result;
        }

        List<Map<String, Object>> signs = getSignsNew(formId);

        Tuple<Boolean, Boolean> signTuple = parseSign(signs, opKey);
        result.put(CA_SIGN_KEY, signTuple.item1);
        result.put(CA_CLEARPIN_KEY, signTuple.item2);
        result.put(CA_VERIFY_KEY, parseVerify(signs, opKey));
        log.info(OPSIGNRESULT + CASerializeUtils.toJsonString(result) + FORMIDPRE + formId + OPKEY + opKey);

        return result;
    }

    /**
     * Works like the public variant on schemes already loaded; an empty collection, formId or
     * opKey returns sign and verify false with no clear PIN key.
     */
    private static Map<String, Boolean> getOpSignResultSingle(DynamicObjectCollection schemes, String formId,
                                                              String opKey) {
        Map<String, Boolean> result = new HashMap<>();
        result.put(CA_SIGN_KEY, Boolean.FALSE);
        result.put(CA_VERIFY_KEY, Boolean.FALSE);

        DynamicObject scheme = schemes == null || schemes.isEmpty() ? null : schemes.get(0);
        if (scheme == null || StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
            return result;
        }

        List<Map<String, Object>> signs = getSignsNew(scheme, formId);

        Tuple<Boolean, Boolean> signTuple = parseSign(signs, opKey);
        result.put(CA_SIGN_KEY, signTuple.item1);
        result.put(CA_CLEARPIN_KEY, signTuple.item2);
        result.put(CA_VERIFY_KEY, parseVerify(signs, opKey));
        log.info(OPSIGNRESULT + CASerializeUtils.toJsonString(result) + FORMIDPRE + formId + OPKEY + opKey);

        return result;
    }

    /**
     * Matches opKey exactly against the comma-separated Verifyoperate of the first sign map. Parts
     * are not trimmed: with "audit,submit" the key "submit" matches, with "audit, submit" it does
     * not because the part is " submit".
     */
    private static boolean parseVerify(List<Map<String, Object>> signs, String opKey) {
        if (signs.size() > 0) {
            Map<String, Object> sign = signs.get(0);
            String operations = (String) sign.get(VERIFYOPERATE);

            if (!StringUtils.isEmpty(operations)) {
                String[] opArr = operations.split(",");

                for (String operation : opArr) {
                    if (opKey.equals(operation)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns (sign needed, clear PIN) for opKey from the first sign map. With
     * [{"OpCode":"submit","ClearPin":false}] and opKey "submit" the result is (true, false); a
     * JSON entry without ClearPin gives false, and no match or no operations gives (false, true).
     */
    private static Tuple<Boolean, Boolean> parseSign(List<Map<String, Object>> signs, String opKey) {
        if (signs.size() > 0) {
            Map<String, Object> sign = signs.get(0);
            String operations = (String) sign.get(SIGNOPERATE);
            List<Map<String, Object>> signOperates = getSignOperates(operations);
            if (kd.bos.util.CollectionUtils.isEmpty(signOperates)) {
                return new Tuple(false, true);
            }
            for (Map<String, Object> opMap : signOperates) {
                String signOpCode = String.valueOf(opMap.get(SIGN_OPCODE_KEY));
                Object clearPin = opMap.getOrDefault(SIGN_CLEARPIN_KEY, false);
                if (opKey.equals(signOpCode)) {
                    return new Tuple(true, Boolean.parseBoolean(String.valueOf(clearPin)));
                }
            }
        }
        return new Tuple(false, true);
    }

    /**
     * Text that starts with "[{" and ends with "}]" is read as a JSON list of operation maps;
     * anything else is the older comma list, where each code gets ClearPin true, e.g.
     * "audit,submit" gives [{OpCode: audit, ClearPin: true}, {OpCode: submit, ClearPin: true}].
     */
    public static List<Map<String, Object>> getSignOperates(String signOperate) {
        // 兼容之前的方案 "F_flowstate,F_upgradestate,F_reviewstate"
        List<Map<String, Object>> signOperateList;
        if (signOperate.startsWith("[{") && (signOperate.endsWith("}]"))) {
            signOperateList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(signOperate, List.class);
        } else {
            String[] split = signOperate.split(",");
            signOperateList = new ArrayList<>(4);
            for (String op : split) {
                Map<String, Object> opMap = new HashMap<>();
                opMap.put(SIGN_OPCODE_KEY, op);
                opMap.put(SIGN_CLEARPIN_KEY, true);
                signOperateList.add(opMap);
            }
        }
        return signOperateList;
    }

    /**
     * Returns the form's first scheme as a one-element sign list, or an empty list when the form
     * has none; no org matching is done.
     */
    public static List<Map<String, Object>> getSignsNew(String formId) {
        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);
        if (schemes == null || schemes.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject scheme = schemes.get(0);
        return getSignsNew(scheme, formId);

    }

    private static List<Map<String, Object>> getSignsNew(DynamicObject scheme, String formId) {
        if (scheme == null) {
            return new ArrayList<>();
        }
        return getSignFromScheme(scheme);
    }

    /**
     * 如果没有开启档案模式，不需要考虑组织的匹配
     *
     * @param scheme 签名方案
     * @param orgid  当前组织id
     * @return
     */
    private static List<Map<String, Object>> getSignsByOrg(DynamicObject scheme, Set<Long> subordinateOrgIds, long orgid,
                                                           String formId) {
        if (isEnableSignOrg(formId)) {
            Set<Long> orgList = getOrgIdsFromScheme(scheme);
            if (isMatchOrg(orgList, subordinateOrgIds, orgid, formId)) {
                return getSignFromScheme(scheme);
            }
            return new ArrayList<>();
        } else {
            // 未开启档案模式的话,签名方案只会有一个,
            return getSignFromScheme(scheme);
        }
    }

    /**
     * A scheme with no listed orgs matches nothing. A direct listing is checked first, then the
     * subordinate set, which callers build from the scheme's orgs flagged with isincludesuborg.
     */
    private static boolean isMatchOrg(Set<Long> orgList, Set<Long> subordinateOrgIds, long orgid, String formId) {
        if (orgList == null || orgList.isEmpty()) {
            return false;
        }

        if (orgList.contains(orgid)) {
            log.info("获取到完全匹配当前组织的方案：" + formId + "orgid:" + orgid);
            return true;
        } else if (subordinateOrgIds.contains(orgid)) {
            log.info("找到包含下级为当前组织的方案，" + formId + "orgid:" + orgid);
            return true;
        }
        return false;
    }

    /**
     * Collects the scheme orgs flagged isincludesuborg and asks IOrgService for their subordinates
     * under the org function from getOrgFuncId; orgs without the flag add nothing. Null entries or
     * orgs are skipped, and with no org entries at all the service is not called.
     */
    private static Set<Long> getSchemeAllSubordinates(DynamicObject scheme, String formId) {
        Set<Long> schemeSubordinates = new HashSet<>();
        if (scheme == null) {
            return schemeSubordinates;
        }
        DynamicObjectCollection orgEntry = scheme.getDynamicObjectCollection(ORGENTRY);
        if (orgEntry == null || orgEntry.isEmpty()) {
            return schemeSubordinates;
        }
        // 下级组织
        List<Long> orgList = new ArrayList<>();
        for (DynamicObject entry : orgEntry) {
            if (entry == null) {
                continue;
            }
            DynamicObject org = entry.getDynamicObject(ORGID);
            if (org == null) {
                continue;
            }

            boolean isincludesuborg = entry.getBoolean(ISINCLUDESUBORG);
            if (!isincludesuborg) {
                continue;
            }
            orgList.add((Long) org.getPkValue());
        }
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        List<Long> subordinateIds = orgService.getAllSubordinateOrgs(Long.parseLong(getOrgFuncId(formId)), orgList,
                false);
        schemeSubordinates.addAll(subordinateIds);
        return schemeSubordinates;
    }

    /**
     * All orgs listed in the scheme, whatever their isincludesuborg flag; null entries and orgs
     * are skipped.
     */
    private static Set<Long> getOrgIdsFromScheme(DynamicObject scheme) {
        Set<Long> orgList = new HashSet<>();
        if (scheme == null) {
            return orgList;
        }
        DynamicObjectCollection orgEntry = scheme.getDynamicObjectCollection(ORGENTRY);
        if (orgEntry == null || orgEntry.isEmpty()) {
            return orgList;
        }
        for (DynamicObject entry : orgEntry) {
            if (entry == null) {
                continue;
            }
            DynamicObject org = entry.getDynamicObject(ORGID);
            if (org == null) {
                continue;
            }
            orgList.add((Long) org.getPkValue());
        }
        return orgList;
    }

    /**
     * Loads schemes from the cache; if loading throws, the org entries are rebuilt with
     * syncOrgEntry and the load is tried once more, and a second failure propagates. The result is
     * never null, only empty.
     */
    private static DynamicObjectCollection queryScheme(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> schemeMaps = new HashMap<>();
        try {
            schemeMaps = BusinessDataReader.loadFromCache(entityName, filters);
        } catch (Exception e) {
            syncOrgEntry(entityName, filters);
            schemeMaps = BusinessDataReader.loadFromCache(entityName, filters);
        }

        DynamicObjectCollection schemes = new DynamicObjectCollection();
        if (schemeMaps == null || schemeMaps.isEmpty()) {
            return schemes;
        }

        schemes.addAll(schemeMaps.values());
        return schemes;
    }

    /**
     * 在没有组织限制的情况下， 签名方案只有一个
     *
     * @param scheme
     * @return
     */
    private static List<Map<String, Object>> getSignFromScheme(DynamicObject scheme) {
        List<Map<String, Object>> signs = new ArrayList<>();
        if (scheme == null) {
            log.warn("未找到匹配的当前组织的方案。");
            return signs;
        }
        String signFieldStr = scheme.getString(SIGNFIELD);
        List<Map<String, Object>> signField = new ArrayList<>();
        if (!StringUtils.isEmpty(signFieldStr)) {
            signField = (List<Map<String, Object>>) CASerializeUtils.fromJsonString(signFieldStr, List.class);
        }
        String signOperateStr = scheme.getString(SIGNOPERATE);
        String verifyOperateStr = scheme.getString(VERIFYOPERATE);
        Map<String, Object> signFieldMap = new HashMap<>();
        signFieldMap.put(SIGNFIELD, signField);
        signFieldMap.put(SIGNOPERATE, signOperateStr);
        signFieldMap.put(VERIFYOPERATE, verifyOperateStr);
        signs.add(signFieldMap);
        return signs;
    }

    /**
     * Uses the main org of a bill when the form's entity type is a BillEntityType whose main org
     * property is set on the document; any other case, including a non-bill form or a null
     * document, falls back to the request's org, RequestContext.get().getOrgId().
     */
    private static long getOrg(String formId, DynamicObject dataEntity) {
        Long userOrgId = 0L;
        if (dataEntity != null) {
            IDataEntityType idt = EntityMetadataCache.getDataEntityType(formId);
            if (idt instanceof BillEntityType) {
                BillEntityType dt = (BillEntityType) idt;
                if (dt.getMainOrgProperty() != null
                        && dataEntity.getDynamicObject(dt.getMainOrgProperty().getName()) != null) {
                    userOrgId = (Long) dataEntity.getDynamicObject(dt.getMainOrgProperty().getName()).getPkValue();
                    log.info("获取到当前单据主组织：" + userOrgId);
                }
            }
        }
        // 为0，取当前组织
        if (userOrgId == 0L) {
            log.warn("单据主组织为空，将使用当前访问用户组：" + RequestContext.get().getOrgId());
            userOrgId = RequestContext.get().getOrgId();
        }
        return userOrgId;
    }

    /**
     * Returns the org function of the form's main org property, falling back to DEFAULT_ORGFUNCID
     * whenever the form id, entity type, main org name, property or its function is missing.
     */
    private static String getOrgFuncId(String formId) {
        // 默认为15组织职能
        if (StringUtils.isEmpty(formId)) {
            return DEFAULT_ORGFUNCID;
        }
        // 获取组织职能ID
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        if (dataEntityType == null) {
            return DEFAULT_ORGFUNCID;
        }
        String mainOrg = dataEntityType.getMainOrg();
        if (StringUtils.isEmpty(mainOrg)) {
            return DEFAULT_ORGFUNCID;
        }
        MainOrgProp org = (MainOrgProp) dataEntityType.getProperty(mainOrg);
        if (org == null) {
            return DEFAULT_ORGFUNCID;
        }
        String orgfuncid = org.getOrgFunc();
        return StringUtils.isEmpty(orgfuncid) ? DEFAULT_ORGFUNCID : orgfuncid;
    }

    /**
     * Returns a FilterBuilder for the first filter entry of the form's first scheme that is
     * enabled, has filtertype "1" and a non-empty condition; entries with no enable value count as
     * disabled. null means no such entry, which buildDataEntityByFilter reads as no filtering.
     */
    public static FilterBuilder getSignSchemeFilter(String formId) {
        QFilter[] qFilter = new QFilter[]{new QFilter(FORMNUMBER, "=", formId)};
        DynamicObjectCollection schemes = queryScheme(SCHEMEENTITY, qFilter);
        if (schemes == null || schemes.isEmpty()) {
            return null;
        }
        DynamicObject scheme = schemes.get(0);
        if (scheme == null) {
            return null;
        }
        DynamicObjectCollection filterEntry = scheme.getDynamicObjectCollection(FILTERENTRY);
        for (DynamicObject filter : filterEntry) {
            if (filter == null) {
                continue;
            }
            boolean enable = filter.get(ENABLE) == null ? false : filter.getBoolean(ENABLE);
            if (!enable) {
                continue;
            }
            String filterStr = filter.getString(FILTERCONDITION);
            String filterType = filter.getString("filtertype");
            if (!StringUtils.isEmpty(filterStr) && !StringUtils.isEmpty(filterType) && "1".equals(filterType)) {
                FilterCondition filterCondition = CASerializeUtils.fromJsonString(filterStr, FilterCondition.class);
                MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
                return new FilterBuilder(dt, filterCondition, true);
            }
        }
        return null;
    }

    /**
     * Returns the id column of each row matching filters on the given entity, read through a
     * DataSet that the try block closes.
     */
    private static List<Object> getFilterData(DynamicObjectType type, QFilter[] filters) {
        List<Object> idList = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("SignService", type.getName(), "id", filters, null, -1,
                WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }
        return idList;
    }

    /**
     * Rebuilds the org entries of the first matching scheme from a flat query: the orgentry fields
     * in the select list give one row per org entry, and every new org row gets the scheme id
     * taken from the first row. With no rows nothing changes.
     */
    private static void syncOrgEntry(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        String selectFields = "id, formnumber, signfield, signoperate, verifyoperate, orgentry.orgid orgid, orgentry.isincludesuborg isincludesuborg";
        DynamicObjectCollection cols = orm.query(SCHEMEENTITY, selectFields, filters);

        if (cols == null || cols.isEmpty()) {
            return;
        }
        String id = cols.get(0).getString("id");
        DynamicObject[] orgs = new DynamicObject[cols.size()];
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(SIGNENTITY_ORG);
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            DynamicObject org = new DynamicObject(dt);
            org.set("id", id);
            org.set(ORGID, col.get(ORGID));
            org.set(ISINCLUDESUBORG, col.get(ISINCLUDESUBORG));
            orgs[i] = org;
        }
        // The old org rows are deleted before the new ones are saved, in one transaction. Any
        // failure marks it for rollback and is logged, not reported to the caller.
        try (TXHandle h = TX.beginRequired()) {
            try {
                SqlParameter[] params = new SqlParameter[1];
                params[0] = new SqlParameter(":Fid", Types.CHAR, id);
                String deleteSql = String.format("delete from %s where Fid = ?;", TABLE_ORG);
                DB.execute(DBRoute.basedata, deleteSql, params);
                BusinessDataWriter.save(dt, orgs);
            } catch (Exception e) {
                h.markRollback();
                log.error("签名方案" + id + "同步受控组织失败。", e);
            }
        }
    }

    @Deprecated
    public static DynamicObject[] buildDataEntityByFilter(String formId, String opKey, DynamicObject[] successObjs) {
        if (successObjs == null || successObjs.length <= 0) {
            // 无成功处理的数据时，不作处理
            return successObjs;
        }
        // 操作为保存，则结束
        if ("save".equals(opKey)) {
            return successObjs;
        }
        DynamicObjectCollection cols = new DynamicObjectCollection();
        cols.addAll(Arrays.asList(successObjs));
        // 判断当前单据、当前操作是否需要进行签名或者验签
        Map<String, Boolean> signResult = getOpSignResult(formId, opKey, cols);
        boolean sign = signResult.get(CA_SIGN_KEY).booleanValue();
        boolean verifySign = signResult.get(CA_VERIFY_KEY).booleanValue();
        if (!sign && !verifySign) {
            log.info(String.format("表单：%s，操作：%s无需签名验签", formId, opKey));
            // 单据无需签名或验签时直接提交
            return successObjs;
        }

        FilterBuilder filterBuilder = getSignSchemeFilter(formId);
        if (filterBuilder == null) {
            log.info(String.format(
                    // 无过滤条件时，返回全部
                    "formId:%s无有效过滤条件，无需过滤", formId));
            return successObjs;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        // 主键字段名称
        String pk = dt.getPrimaryKey().getName();
        List<Object> pkIds = new ArrayList<>();
        for (DynamicObject col : cols) {
            pkIds.add(col.getPkValue());
        }
        List<Object> filterIds = new ArrayList<>();
        filterBuilder.buildFilter(true);
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = filterBuilder.getQFilter();
        qFilters[1] = new QFilter(pk, "in", pkIds);
        filterIds.addAll(getFilterData(dt, qFilters));
        log.info(String.format(
                "当前表单：%s，操作数据：%s条，使用过滤条件为：%s，匹配：%s条，匹配pkid为：%s",
                formId, cols.size(), filterBuilder.getFilterStringDesc(), filterIds.size(),
                CASerializeUtils.toJsonString(filterIds)));
        List<DynamicObject> newCols = new ArrayList<>();
        for (DynamicObject col : cols) {
            Object pkId = col.getPkValue();
            // contains compares with equals, so a document is kept only when the queried id has
            // the same type as its getPkValue.
            if (filterIds.contains(pkId)) {
                newCols.add(col);
            }
        }
        return newCols.toArray(new DynamicObject[newCols.size()]);
    }

    /**
     * 判断某个操作是否需要签名，过时方法，建议使用
     * {@link SignService#getOpSignResult} 来同时获取签名、清除Pin、验签结果
     */
    @Deprecated
    public static boolean isSign(String formId, String opKey) {
        // 返回false则不需要进行后续的处理，包含了无该表单的组织方案，无需组织处理
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
            return false;
        }
        List<Map<String, Object>> signs = getSignsNew(formId);

        //获取签名结果
        Tuple<Boolean, Boolean> signTuple = parseSign(signs, opKey);

        return signTuple.item1;
    }

    /**
     * 判断某个操作是否需要验签，过时方法，建议使用
     * {@link SignService#getOpSignResult} 来同时获取签名、清除Pin、验签结果
     */
    @Deprecated
    public static boolean isVerify(String formId, String opKey) {
        // 返回false则不需要进行后续的处理，包含了无该表单的组织方案，无需组织处理
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
            return false;
        }
        List<Map<String, Object>> signs = getSignsNew(formId);

        return parseVerify(signs, opKey);
    }

    /**
     * 根据表单标识和当前组织查询签名方案
     *
     * @param formId 表单Id
     * @return
     */
    @Deprecated
    public static List<Map<String, Object>> getSigns(String formId) {
        SqlParameter[] sqlParams = new SqlParameter[2];
        sqlParams[0] = new SqlParameter("FFORMNUMBER", Types.VARCHAR, formId);
        sqlParams[1] = new SqlParameter("FOrgID", Types.VARCHAR, RequestContext.get().getOrgId());
        String sql = "select FSIGNFIELD, FSIGNOPERATE, FVERIFYOPERATE, FORGID from T_BD_SIGNSCHEME where FFORMNUMBER = ? and FORGID = ?";
        return DB.query(DBRoute.basedata, sql, sqlParams,
                new ResultSetHandler<List<Map<String, Object>>>() {
                    private List<Map<String, Object>> signs = new ArrayList<>();

                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            String signFieldStr = rs.getString(1);
                            List<Map<String, Object>> signField = (List<Map<String, Object>>) CASerializeUtils
                                    .fromJsonString(signFieldStr, List.class);
                            String signOperateStr = rs.getString(2);
                            String verifyOperateStr = rs.getString(3);
                            Map<String, Object> signFieldMap = new HashMap<>();
                            signFieldMap.put(SIGNFIELD, signField);
                            signFieldMap.put(SIGNOPERATE, signOperateStr);
                            signFieldMap.put(VERIFYOPERATE, verifyOperateStr);
                            this.signs.add(signFieldMap);
                        }
                        return this.signs;
                    }
                });
    }

    @Deprecated
    public static List<Map<String, Object>> getSignsNew(String formId, DynamicObject dataEntity) {
        return getSignsNew(formId);
    }

    @Deprecated
    public static Map<String, Boolean> getOpSignResultSingle(String formId, String opKey, DynamicObject dataEntity) {
        return getOpSignResultSingle(formId, opKey);
    }

    @Deprecated
    public static boolean isSubOrg(String orgFunction, Long subOrgID, Long superiorOrgID) {
        boolean isSubOrg = false;
        String subOrgLongNumber = null;
        String superiorOrgLongNumber = null;
        String selectFields = "id, org.id orgId, longnumber";
        QFilter viewFilter = new QFilter("view.treetype", "=", orgFunction);
        QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", "1");
        List<Long> orgIdList = new ArrayList<>();
        orgIdList.add(subOrgID);
        orgIdList.add(superiorOrgID);
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        QFilter[] filters = new QFilter[]{viewFilter, isDefaultViewFilter, orgFilter};
        DynamicObjectCollection orgCollection = ORM.create().query(ENTITYID_ORG_STRUCTURE, selectFields, filters);
        if (orgCollection != null && orgCollection.size() == 2) {
            if (subOrgID.equals(orgCollection.get(0).getLong(ORGID))) {
                subOrgLongNumber = orgCollection.get(0).getString(LONGNUMBER);
                superiorOrgLongNumber = orgCollection.get(1).getString(LONGNUMBER);
            } else {
                subOrgLongNumber = orgCollection.get(1).getString(LONGNUMBER);
                superiorOrgLongNumber = orgCollection.get(0).getString(LONGNUMBER);
            }
            if (StringUtils.isEmpty(subOrgLongNumber) || StringUtils.isEmpty(superiorOrgLongNumber)) {
                return isSubOrg;
            }
            if (subOrgLongNumber.startsWith(superiorOrgLongNumber + '!')) {
                isSubOrg = true;
            }
        }
        return isSubOrg;
    }

    /**
     * Only a VarcharProp key counts as a string; any other key type is treated as numeric, and
     * callers then parse values with Long.parseLong.
     */
    private static boolean isStringPk(MainEntityType type) {
        ISimpleProperty pkProp = type.getPrimaryKey();
        if (pkProp instanceof VarcharProp) {
            return true;
        }
        return false;
    }
}
