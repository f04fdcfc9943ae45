-- Stand-in for the database server, used only for development and tests:
-- the stand-in's catalog schema. The stand-in runs this file on PostgreSQL at start, so every
-- statement here must be idempotent (CREATE OR REPLACE / IF NOT EXISTS).

CREATE OR REPLACE VIEW v_sys_class AS
SELECT oid, relname, relkind::text AS relkind, relnamespace FROM pg_class;
