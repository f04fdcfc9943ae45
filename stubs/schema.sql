-- Stand-in for the database server, used only for development and tests:
-- the stand-in's catalog schema. The stand-in runs this file on PostgreSQL at start, so every
-- statement here must be idempotent (CREATE OR REPLACE / IF NOT EXISTS).

CREATE OR REPLACE VIEW v_sys_class AS
SELECT oid, relname, relkind::text AS relkind, relnamespace FROM pg_class;

-- Partitions and kstore tables (OscarStatement.getPartitionInfo).
-- PostgreSQL has no kstore kind of table: a table is kstore while it is listed here.
CREATE TABLE IF NOT EXISTS kstore_tables (relid regclass PRIMARY KEY);

CREATE OR REPLACE VIEW tables AS
SELECT n.nspname::text AS table_schema, c.relname::text AS table_name,
       CASE WHEN EXISTS (SELECT 1 FROM kstore_tables k WHERE k.relid = c.oid) THEN 'KSTORE' ELSE 'TABLE' END AS table_type
FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
WHERE c.relkind IN ('r', 'p') AND n.nspname <> 'information_schema' AND n.nspname NOT LIKE 'pg\_%';

-- parttype1/parttype2: 1 RANGE, 2 LIST, 3 HASH of the table and of its first sub-partitioned partition.
CREATE OR REPLACE VIEW v_sys_part_tables AS
SELECT c.oid, c.relname::text AS relname, translate(p.partstrat::text, 'rlh', '123') AS parttype1,
       (SELECT translate(sp.partstrat::text, 'rlh', '123') FROM pg_inherits i
          JOIN pg_partitioned_table sp ON sp.partrelid = i.inhrelid
        WHERE i.inhparent = c.oid ORDER BY i.inhrelid LIMIT 1) AS parttype2
FROM pg_partitioned_table p JOIN pg_class c ON c.oid = p.partrelid;

CREATE OR REPLACE VIEW v_sys_tab_partitions AS
SELECT pc.oid, c.relname::text AS relname, pc.relname::text AS partname
FROM pg_inherits i JOIN pg_class c ON c.oid = i.inhparent JOIN pg_class pc ON pc.oid = i.inhrelid
WHERE pc.relispartition;

CREATE OR REPLACE VIEW v_sys_tab_subpartitions AS
SELECT sc.oid, c.relname::text AS relname, pc.relname::text AS partname, sc.relname::text AS subpartname
FROM pg_inherits i JOIN pg_class c ON c.oid = i.inhparent JOIN pg_class pc ON pc.oid = i.inhrelid
  JOIN pg_inherits si ON si.inhparent = pc.oid JOIN pg_class sc ON sc.oid = si.inhrelid
WHERE pc.relispartition AND sc.relispartition;

-- Column encryption (OscarPreparedStatementV2 with COLUMNENCRYPTION on). A column encryption key
-- (CEK) is kept wrapped by a column master key (CMK) that only a key store on the client holds:
-- cekencmod is the JCE cipher that wrapped it (e.g. AESWrap, RSA/ECB/OAEPWithSHA-256AndMGF1Padding),
-- cmkkeystorename the key store's type (PKCS12, JCEKS) and cmkkeypath its file on the client.
-- An encrypted column is a text column listed in sys_encrypted_column: encmod DETERMINISTIC or
-- RANDOMIZED, enctype 1 = AES-256-CBC with HMAC-SHA-256. The server sees only ciphertext.
CREATE SCHEMA IF NOT EXISTS info_schem;

CREATE TABLE IF NOT EXISTS info_schem.sys_cek (
    cekoid serial PRIMARY KEY,
    cekversion int NOT NULL DEFAULT 1,
    cekencmod text NOT NULL,
    cekencvalue bytea NOT NULL,
    cmkkeystorename text NOT NULL,
    cmkkeypath text NOT NULL);

-- tablename as to_regclass reads it (optionally schema-qualified); columnname as in pg_attribute.
CREATE TABLE IF NOT EXISTS info_schem.sys_encrypted_column (
    tablename text NOT NULL,
    columnname text NOT NULL,
    cekoid int NOT NULL REFERENCES info_schem.sys_cek ON DELETE CASCADE,
    encmod text NOT NULL DEFAULT 'DETERMINISTIC',
    enctype int NOT NULL DEFAULT 1,
    PRIMARY KEY (tablename, columnname));

-- The encrypted columns of existing tables by table oid and column number, with their key settings.
CREATE OR REPLACE VIEW info_schem.v_sys_encrypted_columns AS
SELECT a.attrelid::int AS reloid, a.attnum::int AS colnum, k.cekencmod, k.cekencvalue, k.cekoid, k.cekversion,
       k.cmkkeystorename, k.cmkkeypath, c.encmod, c.enctype
FROM info_schem.sys_encrypted_column c
JOIN info_schem.sys_cek k ON k.cekoid = c.cekoid
JOIN pg_attribute a ON a.attrelid = to_regclass(c.tablename) AND a.attname = c.columnname AND NOT a.attisdropped;

-- One row per ? of a PREPARE's SQL that goes to an encrypted column; paramnum counts from 0.
-- Reads INSERT INTO t [(cols)] VALUES (?, ...)[, (...)] (a ? alone as a value) and, in
-- UPDATE t SET ... / DELETE FROM t ... / SELECT ... FROM t ..., every "col = ?".
CREATE OR REPLACE FUNCTION info_schem.parse_encrypted_prepare(prepare_sql text)
RETURNS TABLE (cekencmod text, cekencvalue bytea, cekoid int, cekversion int, cmkkeystorename text,
               cmkkeypath text, encmod text, enctype int, paramnum int)
LANGUAGE plpgsql STABLE AS $$
#variable_conflict use_column
DECLARE
    -- the statement after "PREPARE name AS", string literals emptied so that a ? in them is no parameter
    body text := regexp_replace(regexp_replace(prepare_sql, '^\s*prepare\s+\S+\s+as\s+', '', 'i'),
                                '''([^'']|'''')*''', '''''', 'g');
    m text[];
    tab text;
    cols text[];
    vals text;
    pcols text[] := '{}';
    pnums int[] := '{}';
    n int := -1;
    k int := 1;
    depth int := 0;
    item text := '';
    ch text;
BEGIN
    m := regexp_match(body, '^\s*insert\s+into\s+([^\s(]+)\s*(?:\(([^)]*)\))?\s*values\s*\((.*)\)\s*$', 'is');
    IF m IS NOT NULL THEN
        tab := m[1];
        IF m[2] IS NULL THEN   -- no column list: all columns in order
            cols := ARRAY(SELECT a.attname::text FROM pg_attribute a WHERE a.attrelid = to_regclass(tab)
                          AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum);
        ELSE
            cols := regexp_split_to_array(lower(regexp_replace(m[2], '[\s"]', '', 'g')), ',');
        END IF;
        vals := m[3] || ',';
        -- depth 0: inside a row's parentheses; -1: between rows
        FOR i IN 1..length(vals) LOOP
            ch := substr(vals, i, 1);
            IF ch = '?' THEN
                n := n + 1;
            END IF;
            IF (ch = ',' AND depth = 0) OR (ch = ')' AND depth = 0) THEN
                IF btrim(item) = '?' THEN
                    pcols := pcols || cols[k];
                    pnums := pnums || n;
                END IF;
                item := '';
                k := k + 1;
                IF ch = ')' THEN
                    depth := -1;
                END IF;
            ELSIF ch = '(' AND depth = -1 THEN
                depth := 0;
                k := 1;
            ELSE
                IF ch = '(' THEN depth := depth + 1; ELSIF ch = ')' THEN depth := depth - 1; END IF;
                IF depth >= 0 THEN item := item || ch; END IF;
            END IF;
        END LOOP;
    ELSE
        tab := coalesce((regexp_match(body, '^\s*update\s+(?:only\s+)?([^\s(]+)', 'i'))[1],
                        (regexp_match(body, '\mfrom\s+(?:only\s+)?([^\s(),;]+)', 'i'))[1]);
        FOR i IN 1..length(body) LOOP
            IF substr(body, i, 1) = '?' THEN
                n := n + 1;
                m := regexp_match(left(body, i - 1), '"?([A-Za-z_][A-Za-z0-9_$]*)"?\s*=\s*$');
                IF m IS NOT NULL THEN
                    pcols := pcols || lower(m[1]);
                    pnums := pnums || n;
                END IF;
            END IF;
        END LOOP;
    END IF;
    IF tab IS NULL OR to_regclass(tab) IS NULL THEN
        RETURN;
    END IF;
    RETURN QUERY
    SELECT v.cekencmod, v.cekencvalue, v.cekoid, v.cekversion, v.cmkkeystorename, v.cmkkeypath,
           v.encmod, v.enctype, p.n
    FROM unnest(pcols, pnums) AS p(col, n)
    JOIN pg_attribute a ON a.attrelid = to_regclass(tab) AND a.attname = p.col
    JOIN info_schem.v_sys_encrypted_columns v ON v.reloid = a.attrelid::int AND v.colnum = a.attnum
    ORDER BY p.n;
END
$$;

-- LOB types (OscarBlob, OscarClob, OscarBfile). BLOB and CLOB values are stored in the row like bytea and
-- text (types of their own over PostgreSQL's bytea and text functions, so that result and parameter
-- descriptions name them); LOBs that the driver writes or reads live in PostgreSQL large objects, and a
-- locator is a large object's oid. The locator functions turn a locator into a column value.
DO $$
BEGIN
  IF to_regtype('public.blob') IS NULL THEN
    CREATE TYPE public.blob;
    CREATE FUNCTION public.blob_in(cstring) RETURNS public.blob LANGUAGE internal IMMUTABLE STRICT AS 'byteain';
    CREATE FUNCTION public.blob_out(public.blob) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'byteaout';
    CREATE FUNCTION public.blob_recv(internal) RETURNS public.blob LANGUAGE internal IMMUTABLE STRICT AS 'bytearecv';
    CREATE FUNCTION public.blob_send(public.blob) RETURNS bytea LANGUAGE internal IMMUTABLE STRICT AS 'byteasend';
    CREATE TYPE public.blob (INPUT = public.blob_in, OUTPUT = public.blob_out, RECEIVE = public.blob_recv,
        SEND = public.blob_send, LIKE = bytea);
    CREATE CAST (public.blob AS bytea) WITHOUT FUNCTION AS IMPLICIT;
    CREATE CAST (bytea AS public.blob) WITHOUT FUNCTION AS IMPLICIT;
  END IF;
  IF to_regtype('public.clob') IS NULL THEN
    CREATE TYPE public.clob;
    CREATE FUNCTION public.clob_in(cstring) RETURNS public.clob LANGUAGE internal IMMUTABLE STRICT AS 'textin';
    CREATE FUNCTION public.clob_out(public.clob) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'textout';
    CREATE FUNCTION public.clob_recv(internal) RETURNS public.clob LANGUAGE internal IMMUTABLE STRICT AS 'textrecv';
    CREATE FUNCTION public.clob_send(public.clob) RETURNS bytea LANGUAGE internal IMMUTABLE STRICT AS 'textsend';
    CREATE TYPE public.clob (INPUT = public.clob_in, OUTPUT = public.clob_out, RECEIVE = public.clob_recv,
        SEND = public.clob_send, LIKE = text, CATEGORY = 'S', COLLATABLE = true);
    CREATE CAST (public.clob AS text) WITHOUT FUNCTION AS IMPLICIT;
    CREATE CAST (text AS public.clob) WITHOUT FUNCTION AS IMPLICIT;
  END IF;
  IF to_regtype('public.bfile') IS NULL THEN
    CREATE TYPE public.bfile;
    CREATE FUNCTION public.bfile_in(cstring) RETURNS public.bfile LANGUAGE internal IMMUTABLE STRICT AS 'textin';
    CREATE FUNCTION public.bfile_out(public.bfile) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'textout';
    CREATE FUNCTION public.bfile_recv(internal) RETURNS public.bfile LANGUAGE internal IMMUTABLE STRICT AS 'textrecv';
    CREATE FUNCTION public.bfile_send(public.bfile) RETURNS bytea LANGUAGE internal IMMUTABLE STRICT AS 'textsend';
    CREATE TYPE public.bfile (INPUT = public.bfile_in, OUTPUT = public.bfile_out, RECEIVE = public.bfile_recv,
        SEND = public.bfile_send, LIKE = text, CATEGORY = 'S', COLLATABLE = true);
    CREATE CAST (public.bfile AS text) WITHOUT FUNCTION AS IMPLICIT;
    CREATE CAST (text AS public.bfile) WITHOUT FUNCTION AS IMPLICIT;
  END IF;
END $$;

CREATE OR REPLACE FUNCTION blob_locator(locator text) RETURNS blob
LANGUAGE sql STABLE STRICT AS $$ SELECT lo_get(locator::oid)::blob $$;

CREATE OR REPLACE FUNCTION clob_locator(locator text) RETURNS clob
LANGUAGE sql STABLE STRICT AS $$ SELECT convert_from(lo_get(locator::oid), 'UTF8')::clob $$;

-- A BFILE names a file outside the database: its value is its locator.
CREATE OR REPLACE FUNCTION bfile_locator(locator text) RETURNS bfile
LANGUAGE sql IMMUTABLE STRICT AS $$ SELECT locator::bfile $$;

CREATE OR REPLACE FUNCTION empty_blob() RETURNS blob LANGUAGE sql IMMUTABLE AS $$ SELECT ''::blob $$;

CREATE OR REPLACE FUNCTION empty_clob() RETURNS clob LANGUAGE sql IMMUTABLE AS $$ SELECT ''::clob $$;

-- Generated keys read back by rowid: the auto-increment columns of each table (a serial default or
-- an identity), and a table's oid from its schema and name.
CREATE OR REPLACE VIEW info_schem.v_sys_attribute AS
SELECT a.attrelid, a.attname, a.attnum,
       (a.attidentity <> '' OR coalesce(pg_get_expr(d.adbin, d.adrelid), '') LIKE 'nextval(%') AS attisauto
  FROM pg_attribute a
  LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum
 WHERE a.attnum > 0 AND NOT a.attisdropped;

CREATE OR REPLACE FUNCTION getreloid(schema_name text, table_name text) RETURNS oid
LANGUAGE sql STABLE AS $$
    SELECT c.oid FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
     WHERE n.nspname = schema_name AND c.relname = table_name
$$;
