-- The orgs of a sign scheme: the entry orgentry of sign_scheme, also read as bos_signscheme_orgentity and by raw SQL.
CREATE TABLE IF NOT EXISTS t_bd_signschemeorg (FENTRYID BIGINT PRIMARY KEY, FID BIGINT, FSEQ INT, FORGID BIGINT, FISINCLUDESUBORG CHAR(1));
-- The names of the forms, by language (the platform's metadata).
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (FNUMBER VARCHAR(100), FNAME VARCHAR(200), FLOCALEID VARCHAR(20));
