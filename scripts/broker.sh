#!/usr/bin/env bash
# Starts Debian's RabbitMQ on this machine with MQTT, and gives it what the player's App expects:
# vhost galrirel, user galrirel_stb, and the topic exchange bbmc.topic for the reports.
# The player reaches it through config/server_config.json: 127.0.0.1, AMQP 5672, MQTT 1883, no SSL.
set -euo pipefail

if ! command -v rabbitmq-server >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server
fi

if ! rabbitmqctl -q status >/dev/null 2>&1; then
    rabbitmq-plugins enable --offline rabbitmq_mqtt >/dev/null
    nohup rabbitmq-server >/tmp/rabbitmq-server.log 2>&1 &
    for _ in $(seq 1 120); do
        rabbitmqctl -q await_startup >/dev/null 2>&1 && break
        sleep 1
    done
fi

rabbitmqctl -q add_vhost galrirel 2>/dev/null || true
rabbitmqctl -q add_user galrirel_stb YOUR_MQ_PASSWORD 2>/dev/null || true
rabbitmqctl -q set_permissions -p galrirel galrirel_stb ".*" ".*" ".*"
rabbitmqctl -q eval 'rabbit_exchange:declare(rabbit_misc:r(<<"galrirel">>, exchange, <<"bbmc.topic">>), topic, true, false, false, [], <<"broker.sh">>).' >/dev/null
echo "broker ready: AMQP 127.0.0.1:5672, MQTT 127.0.0.1:1883, vhost galrirel"
